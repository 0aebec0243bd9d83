/*
 * Converts between a base amount and a field amount with the site weight conversion and field
 * size: 0.1 with conversion 50 on 2 ha gives 0.1 / 50 * 1000 * 2 = 4, and toBaseAmount(4) returns
 * 0.1.
 */
package obbemex.backend;

public class UnitConverter
{
    public BackendContext site=null;
    public UnitConverter(BackendContext domain)
    {
        site = domain;
    }

    public double toFieldAmount(double kg)
    {
        return (kg/site.siteSettings.getWeightConversion())*1000*site.getValue("currentNM_FieldSizeHa");
    }

    public double toFieldAmountForSize(double kg, double size)
    {
        return (kg/site.siteSettings.getWeightConversion())*1000* size ;
    }

    public double toBaseAmount(double sack)
    {
        return (sack*site.siteSettings.getWeightConversion())/1000/site.getValue("currentNM_FieldSizeHa");

    }

}
