package nz.telnevio.client.modules.client;

import nz.telnevio.module.Category;
import nz.telnevio.module.Module;

/** Keeps the client out of sight of servers. On from the start; turning it off warns that servers can detect the client. */
public final class Privacy extends Module {

    public Privacy() {
        super("Privacy", Category.CLIENT, "Keeps servers from detecting Temple.nz. Leave it on.");
    }

    @Override
    public String disableWarning() {
        return "Servers can detect this client while Privacy is off.";
    }
}
