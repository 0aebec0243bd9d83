package obbemex.backend;

public class UnitMath
{
    /**
     * Example: 2 ha at 15 mu per ha give 30.
     */
    public static double convert(double value, double factor)
    {
        return value * factor;
    }

    /**
     * Inverse of convert: 30 at 15 gives 2.
     */
    public static double convertInverse(double value, double factor)
    {
        return value / factor;
    }
}
