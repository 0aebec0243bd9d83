/*
 * Sums nutrient amounts over fertilizers given as float rows or, in the deprecated variant, as
 * Fertilizer objects whose element percentages come from the fertMain table through the shared
 * static data source.
 */
package obbemex.backend;

public class NutrientTotals
{
    /**
     * Same formula as NutrientMath.nutrientContent with the percentage third: 50, 2, 0.5 and 1 ha
     * give 0.5.
     */
    public static float nutrientAmount(float fertunit, float qty, float fertilizerElement,float fieldSizeHa)
    {
        return fertunit * qty * fertilizerElement / 100 / fieldSizeHa;
    }

    public static float[] sumNutrients(float[][] fertilizers,float fieldSizeHa)
    {
        float b=0,cu=0,fe=0;
        // Each row is B, Cu and Fe percentages, then unit value, then quantity; a row shorter than
        // five entries throws.
        for(float[] frt:fertilizers)
        {
            b=b+NutrientMath.nutrientContent(frt[0], frt[3], frt[4],fieldSizeHa);
            cu=cu+NutrientMath.nutrientContent(frt[1],frt[3],frt[4],fieldSizeHa);
            fe=fe+NutrientMath.nutrientContent(frt[2],frt[3],frt[4],fieldSizeHa);
        }
        return new float[]{b,cu,fe};
    }

    /**
     * Adds the B, Cu and Fe totals of every group into one three-element result.
     */
    public static float[] sumNutrientsNested(float[][][] group, float acreage)
    {
        float b=0, cu=0, fe=0;
      for(float[][] fertilizers:group)
         {
          float[] total=sumNutrients(fertilizers, acreage);
            b+=total[0];
            cu+=total[1];
            fe+=total[2];

         }
        return new float[]
        {
            b,cu,fe
        };
    }

@Deprecated public static float[] sumNutrientsFromDb(Fertilizer[][] group,float fieldSizeHa)
    {
        float b=0, cu=0, fe=0, mgo=0, mn=0, s=0, zn=0;

        for(int x=0,g=group.length;x<g;x++)
        {
            Fertilizer[] frt=group[x];
            for(Fertilizer fr:frt)
            {
                // With no active shared source the query returns an empty array, so [0] throws; a
                // fertilizer name with no row does the same.
                String[] ans= DataSourceRegistry.queryDefault("SELECT B,Cu,Fe,MgO,Mn,S,Zn FROM fertMain WHERE [Fertilizer source]=?",new Object[][]{{fr.getName()}})[0];
                for(int i=0;i<ans.length;i++)
                {
                    float sum=NutrientTotals.nutrientAmount
                    (fr.getUnitFactor(),fr.getQuantity(),
                     Float.parseFloat(ans[i]),fieldSizeHa);
                    if(i==0)b+=sum;
                    else if(i==1)cu+=sum;
                    else if(i==2)fe+=sum;
                    else if(i==3)mgo+=sum;
                    else if(i==4)mn+=sum;
                    else if(i==5)s+=sum;
                    else if(i==6)zn+=sum;
                }

            }
        }
        return new float[]{b,cu,fe,mgo,mn,s,zn};
    }

}
