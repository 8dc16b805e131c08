package app.download.schedule;

import java.util.Comparator;

public class DelayedTaskComparator implements Comparator<DelayedItem> {

	@Override
	public int compare(DelayedItem task1, DelayedItem task2) {
		// Equal hashCodes count as the same entry. Distinct items with equal delays are ordered by
		// hashCode, so the TreeSet keeps both.
		if (task1.hashCode() == task2.hashCode()) {
			return 0;
		}
		else if (task1.delay == task2.delay) {
			return Integer.compare(task1.hashCode(), task2.hashCode());
		}
	    return new Integer(task1.delay).compareTo(new Integer(task2.delay));
	}

}
