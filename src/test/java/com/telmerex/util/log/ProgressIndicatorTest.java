/*
 * Checks the amount text that ConvertionUtils writes and the reports of DefaultProgressIndicator
 * and LogProgressIndicator for fixed step counts.
 */
package com.telmerex.util.log;

import com.telmerex.util.convertions.ComputerBytesConvertor;
import com.telmerex.util.convertions.ConvertionUtils;
import com.telmerex.util.convertions.DateConvertor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Progress reports and the unit convertors they write amounts with.
 */
public class ProgressIndicatorTest {

    @Test
    public void amountsAreWrittenInTheLargestUnitsUpToTheBlocksAsked() {
        // 3725 seconds is 3600 + 120 + 5; with 2 blocks the seconds are cut off, not rounded into
        // the minutes.
        assertEquals("1 hour 2 minutes 5 seconds", ConvertionUtils.convertToString(DateConvertor.get(), 3725, 3));
        assertEquals("1 hour 2 minutes", ConvertionUtils.convertToString(DateConvertor.get(), 3725, 2));
        // 1536 bytes is 1024 + 512.
        assertEquals("1 KiB 512 bytes", ConvertionUtils.convertToString(ComputerBytesConvertor.get(), 1536, 2));
    }

    @Test
    public void speedIsShownPerHour() {
        // A fixed spent time makes the speed and the remaining time exact.
        DefaultProgressIndicator progress = new DefaultProgressIndicator("import") {
            @Override
            public double getSpentTime() {
                return 10000;
            }
        };
        progress.setSteps(1000);
        for (int i = 0; i < 500; i++) {
            progress.nextStep();
        }
        String report = progress.toString();
        // 500 of 1000 steps in 10000, read as milliseconds: 50 items a second is 180000 an hour,
        // shown as 180 K, and the 500 left take another 10 seconds.
        assertTrue(report, report.contains("(180 Kph)") && report.contains("10 seconds remain"));
    }

    /**
     * Any IllegalStateException passes, so the checks above count only because they run before the
     * last nextStep, after complete, throws.
     */
    @Test(expected = IllegalStateException.class)
    public void progressIsReportedPerStepAndEndsWithCompletion() {
        LogProgressIndicator progress = new LogProgressIndicator("import", 10, false);
        assertEquals("", progress.toString());
        progress.setSteps(4);
        progress.nextStep();
        progress.nextStep();
        String report = progress.toString();
        // 2 of 4 steps is 50.00 %, with both counts padded to six characters.
        assertTrue(report, report.startsWith("Completed 50.00 %. Processed      2 items of      4"));
        assertTrue(report, report.contains("[import]"));
        progress.complete();
        assertTrue(progress.toString().contains(" in "));
        progress.nextStep();
    }
}
