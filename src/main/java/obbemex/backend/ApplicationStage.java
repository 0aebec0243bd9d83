/*
 * Keeps one stage of an application plan, a day and the fertilizers applied on it, with a shared
 * comparator that sorts stage arrays in place by ascending day.
 */
package obbemex.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ApplicationStage
{
    private static Comparator<ApplicationStage> comparator = new StageComparator();
    public int day = 0;
    Fertilizer[] fertilizers = new Fertilizer[0];

    public ApplicationStage(int day)
    {
        this.day = day;
    }
    public static void sortStages(ApplicationStage[] stages)
    {
        Arrays.sort(stages,comparator);
    }

    public int getDay()     {         return day;    }
    public void setDay(int day) {        this.day = day;    }
    public void setFertilizers(Fertilizer[] fertilizers)    {        this.fertilizers = fertilizers;    }
    public Fertilizer[] getFertilizers()    {        return fertilizers;    }

    public void clearFertilizers()
    {
        fertilizers = new Fertilizer[0];
    }

    /**
     * Each fertilizer's roundAmount rounds its total amount and derives its quantity back from it.
     */
    public void roundAllAmounts()
    {
        for (Fertilizer s : fertilizers)
        {
            s.roundAmount();
        }
    }


    /**
     * Rebuilds the array without zero-quantity fertilizers, keeping the order of the rest.
     */
    public void removeEmpty()
    {
        ArrayList<Fertilizer> f = new ArrayList<Fertilizer>();
        for (Fertilizer fr : fertilizers)
        {
            if (fr.getQuantity() != 0) f.add(fr);
        }
        fertilizers = f.toArray(new Fertilizer[f.size()]);
    }

}
