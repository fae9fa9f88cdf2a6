package com.renrilin.time;

import com.google.common.base.Ticker;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public interface ITimeService {

    /**
     * @return the current system time as a {@link LocalDateTime}.
     */
    LocalDateTime getCurrentTime();

    /**
     * @return the current system time as a {@link LocalDate}.
     */
    LocalDate getCurrentDate();

    /**
     * Similar to {@link com.renrilin.utils.Time#getNow()}.
     * @return the current system time as a {@link Date}.
     */
    Date getNow();

    /**
     * @return the current system time as a {@link Date}.
     */
    default Date getCurrentTimeAsDate() {
        // Timestamp is a Date subclass. valueOf reads the LocalDateTime in the system default
        // zone.
        return Timestamp.valueOf(getCurrentTime());
    }

    default Ticker getTicker() {
        // Reads getCurrentTime() as epoch nanoseconds in the system default zone.
        return new Ticker() {
            @Override
            public long read() {
                final var currentTime = ITimeService.this.getCurrentTime();
                // The offset is looked up for this moment, so daylight-saving changes use the
                // offset in effect then.
                return currentTime.toEpochSecond(ZoneId.systemDefault().getRules().getOffset(currentTime))
                        * 1_000_000_000L + currentTime.getNano();
            }
        };
    }
}
