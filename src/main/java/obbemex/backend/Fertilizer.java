/*
 * Models a fertilizer loaded by name from the fertilizer_data query, holding three nutrient
 * percentages, a unit factor and a quantity in units. Setting the quantity, directly or as a total
 * rate divided by the unit factor, recomputes the three nutrient amounts per hectare through
 * NutrientMath with the site's field size. Organic sources take their unit factor from
 * organicUnitConversion when it is set, before any quantity is derived.
 */
package obbemex.backend;

public class Fertilizer
{
    public String name="";
    public float unitFactor=0,quantity=0,firstNutrientPct=0,secondNutrientPct=0,thirdNutrientPct=0,
        firstNutrientAmount=0,secondNutrientAmount=0, thirdNutrientAmount=0;
    protected SiteSettings settings=null;
    protected UnitConverter converter;
    BackendContext site;

   public Fertilizer(){}

    /**
     * Builds from a total rate: unit factor 50 and rate 100 give quantity 2. A null lookup leaves
     * the name empty and quantity 0; an empty lookup or an unparsable column is logged with the
     * name and rethrown.
     */
    public  Fertilizer(UnitConverter conv, SiteSettings settings, String fertilizerName, BackendContext database, float rate)
    {
        try
        {
        this.settings=settings;
        this.converter=conv;
        this.site=database;

            // Row 0 columns are name, three nutrient percentages, unit factor, and a type compared
            // to organic ignoring case.
            String[][] params = site.registry.queryDefaultAlternate("fertilizer_data", new Object[] {fertilizerName});
            if(params==null)this.quantity=0;
        else
        {
            this.quantity=1;
            this.name=params[0][0];
            this.firstNutrientPct=Float.parseFloat(params[0][1]);
            this.secondNutrientPct=Float.parseFloat(params[0][2]);
            this.thirdNutrientPct=Float.parseFloat(params[0][3]);
            this.unitFactor=Float.parseFloat(params[0][4]);
            boolean organic = params[0][5].toLowerCase().equals("organic");

            applyOrganicConversion(organic);
            setQuantityFromRate(rate);

        }

        }catch(Exception e){System.err.println("error on trying to add fert:"+fertilizerName);throw e;}

    }
    /**
     * Builds from a quantity in units instead of a rate; lookup and error handling match the other
     * constructor.
     */
    public  Fertilizer(UnitConverter conv, SiteSettings settings, String fertilizerName, float qty,BackendContext database)
    {
        try
        {
        this.settings=settings;
        this.converter=conv;
        this.site=database;

            String[][] params = site.registry.queryDefaultAlternate("fertilizer_data", new Object[] {fertilizerName});
            if(params==null)this.quantity=0;
        else
        {
            this.name=params[0][0];
            this.firstNutrientPct=Float.parseFloat(params[0][1]);
            this.secondNutrientPct=Float.parseFloat(params[0][2]);
            this.thirdNutrientPct=Float.parseFloat(params[0][3]);
            this.unitFactor=Float.parseFloat(params[0][4]);
            boolean organic = params[0][5].toLowerCase().equals("organic");

            applyOrganicConversion(organic);
            setQuantity(qty);

        }

        }catch(Exception e){System.err.println("error on trying to add fert:"+fertilizerName);throw e;}

    }

    // organic sources use the configured unit conversion when one is set
    private void applyOrganicConversion(boolean organic)
    {
        if(site.hasValue("organicUnitConversion") && organic) unitFactor=site.getValue("organicUnitConversion");
    }

    /**
     * Rounds the total amount to the nearest whole: unit factor 50 and quantity 1.03 give 51.5,
     * rounded to 52, so quantity becomes 1.04.
     */
    public void roundAmount()
    {
        setQuantityFromRate(Math.round(unitFactor*quantity));
    }

    public void setQuantityFromRate(float rate)
    {
        setQuantity(rate/unitFactor);
    }


    public float getSecondNutrientAmount()
    {
          return this.secondNutrientAmount;
    }

    /**
     * Negative amounts are clamped to 0 before the nutrient amounts are recomputed.
     */
    public void setQuantity(float amount)
    {
        quantity= (amount<0)?0:amount;
        recalculate();
    }

     public float getThirdNutrientAmount()

    {
          return this.thirdNutrientAmount;
    }

    public float getFirstNutrientAmount()
    {
          return this.firstNutrientAmount;
    }

    public float getThirdNutrientPct()
    {
          return this.thirdNutrientPct;
    }

    public float getSecondNutrientPct()
    {
          return this.secondNutrientPct;
    }

    public float getFirstNutrientPct()
    {
          return this.firstNutrientPct;
    }

    public float getUnitFactor()
    {
          return this.unitFactor;
    }

    public float getTotalAmount()
    {
        return unitFactor*quantity;
    }

    public void recalculate()
    {
        // Without a converter, as after the no-argument constructor, field size is taken as 1 ha
        // and site is not read.
        float ha=(converter!=null)? site.getValue("currentNM_FieldSizeHa"):1;
        float[] amnts=NutrientMath.nutrientContents(
        firstNutrientPct,secondNutrientPct,thirdNutrientPct,
        unitFactor,quantity,ha
        );
        firstNutrientAmount=amnts[0];
        secondNutrientAmount=amnts[1];
        thirdNutrientAmount=amnts[2];

    }


    public String getName(){return this.name;}

    public float getQuantity(){return this.quantity;}
}
