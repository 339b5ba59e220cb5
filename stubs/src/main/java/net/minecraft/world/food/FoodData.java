// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.food;

/** A player's hunger. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    /** Eating {@code food}: hunger and saturation go up. */
    public void eat(FoodProperties food) {
        setFoodLevel(foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }
}
