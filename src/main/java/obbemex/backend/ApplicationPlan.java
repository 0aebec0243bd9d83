/*
 * Holds a nutrient application plan: fertilizers outside any stage, four stages with default days
 * 0, 25, 35 and 45, and a phase giving how many stages are in use. reset, setPhase, addFertilizer
 * and addFertilizerToStage then call calcOtherNutrients, which sums seven secondary nutrients over
 * all fertilizers from fertMain rows and stores them on the backend context.
 */
package obbemex.backend;

import obbemex.util.AppHelper;

public class ApplicationPlan
{
    /**
     * Number of leading stages in use; setPhase and isComplete read it as a count.
     */
    public int phase = 1;
    public ApplicationStage[] stages =
    {
        new ApplicationStage(0),
        new ApplicationStage(25),
        new ApplicationStage(35),
        new ApplicationStage(45)
    };
    public Fertilizer[] fertilizers = new Fertilizer[0];
    UnitConverter converter = null ;
    BackendContext site;

    public ApplicationPlan(UnitConverter converter, BackendContext site)
    {
        this.converter = converter;
        this.site=site;
    }

    public void reset()
    {
        fertilizers = new Fertilizer[0];
        stages[0].clearFertilizers();
        stages[1].clearFertilizers();
        stages[2].clearFertilizers();
        stages[3].clearFertilizers();
        stages[0].setDay(0);
        stages[1].setDay(25);
        stages[2].setDay(35);
        stages[3].setDay(45);
        calcOtherNutrients(site);
    }

    /**
     * Clears every stage at index nphase or above, so nphase 2 empties stages 2 and 3, and nphase
     * 4 or more clears none; days are kept.
     */
    public void setPhase(int nphase)
    {
        this.phase = nphase;
        if (nphase <= 3)
        {
            stages[3].clearFertilizers();
        }
        if (nphase <= 2)
        {
            stages[2].clearFertilizers();
        }
        if (nphase <= 1)
        {
            stages[1].clearFertilizers();
        }
        if (nphase <= 0)
        {
            stages[0].clearFertilizers();
        }
        calcOtherNutrients(site);
    }

    /**
     * stageNum is 1-based. When the next stage has no fertilizers and the new day is at or past
     * its day, every later stage is set one day apart after value: stageNum 2 with value 40 sets
     * index 1 to 40, index 2 to 41 and index 3 to 42. stageNum 4 moves no other stage, and
     * stageNum 0 indexes -1 and throws.
     */
    public void setStageValue(int stageNum, int value)
    {
        int idx = stageNum - 1;
        stages[idx].setDay(value);
        if (idx < 3)
        {
            if (stages[idx + 1].getFertilizers().length == 0 && value >= stages[idx + 1].getDay())
            {
                int n = 0;
                do
                {
                    n++;
                    stages[idx + n].setDay(value + n);
                }
                while (n + idx < 3);

            }
        }
    }

    /**
     * stageNumber is a 0-based index here; the day is overwritten and nutrient totals are not
     * recalculated.
     */
    public void addFertilizerAtDay(int stageNumber, int date, Fertilizer fert)
    {
        stages[stageNumber].setFertilizers(  AppHelper.append(stages[stageNumber].getFertilizers(),fert));
        stages[stageNumber].setDay(date);
    }

    public void addFertilizerToStage(int stageIndex, Fertilizer fert)
    {
        stages[stageIndex].fertilizers = AppHelper.append(stages[stageIndex].fertilizers,fert);
        calcOtherNutrients(site);
    }

    public void addFertilizer(Fertilizer fert)
    {
        fertilizers = AppHelper.append(fertilizers,fert);
        calcOtherNutrients(site);
    }


    /**
     * Does nothing unless NM.calOtherNutri is enabled; field size comes from
     * currentNM_FieldSizeHa, and the seven sums are stored under their element names in
     * sumNutrients' order.
     */
    public void calcOtherNutrients(BackendContext domain)
    {
        if ( domain.isEnabled("NM.calOtherNutri") )
        {
            Fertilizer[][] group =
            {
                fertilizers, stages[0].getFertilizers(), stages[1].getFertilizers(),
                stages[2].getFertilizers(), stages[3].getFertilizers()
            };

            float[] sum = sumNutrients(group,domain.getValue("currentNM_FieldSizeHa"));
            domain.put("B", sum[0]);
            domain.put("Cu", sum[1]);
            domain.put("Fe", sum[2]);
            domain.put("MgO", sum[3]);
            domain.put("Mn", sum[4]);
            domain.put("S", sum[5]);
            domain.put("Zn", sum[6]);
        }
    }

    /**
     * Reads each fertilizer's first fertMain row by name and adds unitFactor * quantity * column /
     * 100 / fieldSizeHa per element: unit factor 50, quantity 2 and B 0.5 on 1 ha add 0.5 to B. A
     * name with no row makes the [0] index throw.
     */
    public float[] sumNutrients(Fertilizer[][] group,float fieldSizeHa)
    {
        float b = 0, cu = 0, fe = 0, mgo = 0, mn = 0, s = 0, zn = 0;

        for (int x = 0, g = group.length; x < g; x++)
        {
            Fertilizer[] frt = group[x];
            for (Fertilizer fr : frt)
            {
                String[] ans = site.dataSources.query("SELECT B,Cu,Fe,MgO,Mn,S,Zn FROM fertMain WHERE [Fertilizer source]=?",
                    new Object[][]
                    {
                        {fr.getName()}}

                )[0];
                for (int i = 0; i < ans.length; i++)
                {
                    float sum = NutrientTotals.nutrientAmount
                    (fr.getUnitFactor(), fr.getQuantity(),
                        Float.parseFloat(ans[i]), fieldSizeHa);
                    if (i == 0) b += sum;
                    else if (i == 1) cu += sum;
                    else if (i == 2) fe += sum;
                    else if (i == 3) mgo += sum;
                    else if (i == 4) mn += sum;
                    else if (i == 5) s += sum;
                    else if (i == 6) zn += sum;
                }

            }
        }
        return new float[]
        {
            b, cu, fe, mgo, mn, s, zn
        };
    }

    public UnitConverter getConverter()
    {
        return this.converter;
    }

    public int getPhase()
    {
        return this.phase;
    }

    public ApplicationStage[] getStages()
    {
        return this.stages;
    }

    public Fertilizer[] getFertilizers()
    {
        return this.fertilizers;
    }


    /**
     * Phase 0 or a negative phase counts as complete; otherwise each of the first phase stages, up
     * to four, must hold a fertilizer, so phase 2 needs stages 0 and 1 filled.
     */
    public boolean isComplete()
    {
        boolean b = true;
        if (phase != 0)
        {
            if (phase >= 1 && stages[0].getFertilizers().length == 0) b = false;
            else if (phase >= 2 && stages[1].getFertilizers().length == 0) b = false;
            else if (phase >= 3 && stages[2].getFertilizers().length == 0) b = false;
            else if (phase >= 4 && stages[3].getFertilizers().length == 0) b = false;
        }
        return b;
    }
}
