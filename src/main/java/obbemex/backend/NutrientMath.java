/*
 * Computes nutrient amounts as unit value * quantity * percentage / 100 / field size, so 50 * 2 *
 * 46 / 100 / 0.5 = 92; nutrientContents returns this for three percentages in argument order.
 */
package obbemex.backend;

public class NutrientMath
{
    /**
     * Amount of a nutrient per hectare from its percentage in the source.
     */
    public static float nutrientContent(float nutrientPct, float unitValue, float quantity, float fieldSizeHa)
    {
        return unitValue*quantity*nutrientPct/100/fieldSizeHa;
    }

    public static float[] nutrientContents(float p1,float p2,float p3, float unitValue,float quantity, float fieldSizeHa)
    {
        return
        new float[]
        {
            nutrientContent(p1,unitValue,quantity, fieldSizeHa),
            nutrientContent(p2,unitValue,quantity, fieldSizeHa),
            nutrientContent(p3,unitValue,quantity, fieldSizeHa)
        };
    }
}
