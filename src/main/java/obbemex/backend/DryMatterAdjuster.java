/*
 * Converts a per-unit quantity to a per-hectare rate and scales it by dry matter, (100 - moisture)
 * / divisor.
 */
package obbemex.backend;

/**
 * 86.5 is used as a divisor for the dry matter conversion.
 */
public class DryMatterAdjuster
{
    public static float dryMatterAdjust86Point5(float totNitro, float mosture)
    {
        // Moisture 13.5 gives a factor of exactly 1, since 100 - 13.5 = 86.5.
        return (((100 - mosture) / (86.5F)) * totNitro);
    }

    public static float dryMatterAdjust84(float totNitro, float mosture)
    {
        return (((100 - mosture) / 84.5F) * totNitro);
    }

    public static float dryMatterAdjust86(float totNitro, float mosture)
    {
        return (((100 - mosture) / (86f)) * totNitro);
    }

    public static float rateToAmount(float rate, float fieldVal, float fieldSizeHa)
    {
        // Rate 200 with field value 5 on 2 ha gives 200 * 5 / 1000 / 2 = 0.5.
        return (rate * fieldVal / 1000) / fieldSizeHa;
    }

    /**
     * No flag adjusts with 86.5, two flags with 84.5, and a single true flag with 86.
     */
    public static float adjustedRate(float qtyKgFromDb, float fieldVal, float fieldSizeHa, float mosture, boolean... bIsMindano)
    {
        float rateF = rateToAmount(qtyKgFromDb, fieldVal, fieldSizeHa);
        if (bIsMindano.length == 0)
        {
            rateF = dryMatterAdjust86Point5(rateF, mosture);
        }
        else if (bIsMindano.length == 2)
        {
            rateF = dryMatterAdjust84(rateF, mosture);
        }
        else
        {
            // A false single flag, or a false first flag among three or more, leaves the rate
            // unadjusted; with three or more flags only the first is read.
            if (bIsMindano[0]) rateF = dryMatterAdjust86(rateF, mosture);
        }


        return rateF;
    }
}
