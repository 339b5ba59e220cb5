/*
 * Holds one shared config from the library server and lets the GUI adjust it locally. fromJson
 * fills every field through the static string, number and flag readers, which ConfigComment and
 * ConfigLibrary also use, so absent or null fields become empty text, zero or false. The vote and
 * comment methods keep score and the comment count in step with the stored vote or comment list.
 */
package nz.telnevio.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class ConfigEntry {
    private final String code;
    private String title = "";
    private String description = "";
    private String author = "";
    private int modules;
    private int downloads;
    private int comments;
    private long created;
    private int score;
    private int vote;
    private boolean mine;
    /**
     * Null when the response had no comment_list array; addComment and removeComment swap in a new
     * list rather than editing the current one.
     */
    private List<ConfigComment> commentList;
    /** The config payload; null when the response did not include it. */
    private String data;

    private ConfigEntry(String code) {
        this.code = code;
    }

    static ConfigEntry fromJson(JsonObject json) {
        ConfigEntry entry = new ConfigEntry(string(json, "code"));
        entry.title = string(json, "title");
        entry.description = string(json, "description");
        entry.author = string(json, "author");
        entry.modules = (int) number(json, "modules");
        entry.downloads = (int) number(json, "downloads");
        entry.comments = (int) number(json, "comments");
        entry.created = number(json, "created");
        entry.score = (int) number(json, "score");
        entry.vote = (int) number(json, "vote");
        entry.mine = flag(json, "mine");
        // Unlike the text fields, data stays null when absent, so callers can tell a missing
        // payload from an empty one.
        entry.data = json != null && json.has("data") && !json.get("data").isJsonNull()
                ? json.get("data").getAsString() : null;
        // A comment_list that is missing or not an array leaves commentList null, not empty; each
        // element must be a JSON object or getAsJsonObject throws.
        if (json != null && json.has("comment_list") && json.get("comment_list").isJsonArray()) {
            entry.commentList = new ArrayList<>();
            for (var element : json.getAsJsonArray("comment_list")) {
                entry.commentList.add(ConfigComment.fromJson(element.getAsJsonObject()));
            }
        }
        return entry;
    }

    public String code() { return code; }
    public String title() { return title; }
    public String description() { return description; }
    public String author() { return author; }
    public int modules() { return modules; }
    public int downloads() { return downloads; }
    public int comments() { return comments; }
    public long created() { return created; }
    public int score() { return score; }
    public int vote() { return vote; }
    public boolean mine() { return mine; }
    public List<ConfigComment> commentList() { return commentList; }
    public String data() { return data; }
    /**
     * code is never null here, since string() falls back to an empty string.
     */
    public boolean hasCode(String code) { return this.code.equals(code); }

    /**
     * Adds the change in vote to score: with score 10 and vote 1, setVote(-1) adds -2, giving
     * score 8 and vote -1.
     */
    public void setVote(int vote) {
        this.score += vote - this.vote;
        this.vote = vote;
    }

    public void setVoteAndScore(int score, int vote) {
        this.score = score;
        this.vote = vote;
    }

    /**
     * The new comment goes first, ahead of older ones, and the count rises even when no list was
     * loaded.
     */
    public void addComment(ConfigComment comment) {
        List<ConfigComment> updated = new ArrayList<>();
        updated.add(comment);
        if (this.commentList != null) {
            updated.addAll(this.commentList);
        }
        this.commentList = updated;
        this.comments++;
    }

    /**
     * With no list loaded nothing changes; otherwise the count drops by one whether or not the id
     * matched, and never below zero.
     */
    public void removeComment(long id) {
        if (this.commentList == null) {
            return;
        }
        List<ConfigComment> updated = new ArrayList<>();
        for (ConfigComment comment : this.commentList) {
            if (comment.id() != id) {
                updated.add(comment);
            }
        }
        this.commentList = updated;
        this.comments = Math.max(0, this.comments - 1);
    }

    /**
     * A null object, absent field or JSON null gives the fallback; a value of the wrong kind still
     * throws from Gson's getAs methods.
     */
    static String string(JsonObject json, String field) {
        return json != null && json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : "";
    }

    static long number(JsonObject json, String field) {
        return json != null && json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsLong() : 0L;
    }

    static boolean flag(JsonObject json, String field) {
        return json != null && json.has(field) && !json.get(field).isJsonNull() && json.get(field).getAsBoolean();
    }
}
