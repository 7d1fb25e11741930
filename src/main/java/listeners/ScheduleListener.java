package listeners;

import java.util.Set;

/**
 * Scheduled backup setting: cleared, or saved with its days and time.
 */
public interface ScheduleListener {

    void clearSchedule();

    void onScheduleSave(Set<String> days, int hour, int minute, String timeText);
}
