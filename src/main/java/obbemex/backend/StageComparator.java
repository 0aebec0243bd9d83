/*
 * Orders ApplicationStage objects by ascending day; the raw compare casts both arguments, so any
 * other type throws ClassCastException.
 */
package obbemex.backend;

import java.util.Comparator;

final class StageComparator implements Comparator
{
    public int compareStages(ApplicationStage o1, ApplicationStage o2)
        {
            return Integer.valueOf(o1.getDay()).compareTo(o2.getDay());
        }

        public int compare( Object o1, Object o2 )
    {
        return compareStages((ApplicationStage)o1,(ApplicationStage)o2);
    }
}
