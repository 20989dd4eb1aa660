/*
 * Computes total phone call time from the call log stored in the form's audit data and exposes it
 * as the phone-call-duration function. eval reads the log from the main instance root and returns
 * the sum as a Double. Parsing walks the '|'-separated records in order, opening a session on a
 * start event and adding the timestamp gap when an exit or end event closes it; any exception is
 * logged and gives -1.
 */
package com.torlatro.collect.android.logic;

import au.com.bytecode.opencsv.CSVReader;

import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.commons.audit.AuditUtils;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.raltalor.collect.android.application.Collect;

public class PhoneCallDurationFunctionHandler implements IFunctionHandler {

    @Override
    public List<Class[]> getPrototypes() {
        return Collections.emptyList();
    }

    @Override
    public boolean rawArgs() {
        return true;
    }

    @Override
    public boolean realTime() {
        return false;
    }

    @Override
    public Object eval(Object[] args, EvaluationContext ec) {
        String callLog = AuditUtils.getPhoneCallLog(ec.getMainInstance().getRoot());
        int duration = calculatePhoneCallDuration(callLog);
        return new Double(duration);
    }

    protected int calculatePhoneCallDuration(String callLog) {
        // A null, empty or whitespace-only log gives 0 without parsing.
        if (StringUtils.isBlank(callLog)) {
            return 0;
        }

        CSVReader reader = null;

        try {
            int callDuration = 0;

            // '|'-separated, '"'-quoted, no escape character
            reader = new CSVReader(new StringReader(callLog), '|', '"', '\0');
            String line[];
            int lastTimestamp = 0, currTimestamp = 0;
            boolean inCallSession = false;
            while ((line = reader.readNext()) != null) {
                // Records with fewer than three fields have no timestamp column and are skipped.
                if (line.length < 3) {
                    continue;
                }

                // A non-integer timestamp throws, which makes the whole result -1.
                currTimestamp = Integer.parseInt(line[2]);

                String event = line[0];

                // Set initial phone call status
                if (event.startsWith("Form started") || event.startsWith("Form resumed")) {
                    // A start or resume entry resets the state, and timing begins here only if its
                    // text says a call is in progress.
                    inCallSession = event.contains("call in progress");
                    if (inCallSession) {
                        lastTimestamp = currTimestamp;
                    }
                } else if (event.equals("Call started") || event.equals("Call connected") || event.equals("Incoming call answered")) {
                    // Repeated start or connect events within one session keep the earliest
                    // timestamp.
                    if (!inCallSession) {
                        lastTimestamp = currTimestamp;
                        inCallSession = true;
                    }
                } else if (event.startsWith("Form exited") || event.startsWith("Call ended")) {
                    if (inCallSession) {
                        // For example, Call started at 100 then Call ended at 160 adds 60, while
                        // an end event outside a session adds nothing.
                        callDuration += currTimestamp - lastTimestamp;
                        inCallSession = false;
                    }
                }
            }

            return callDuration;
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            return -1;
        } finally {
            if (reader != null)
                IOUtils.closeQuietly(reader);
        }
    }

    @Override
    public String getName() {
        return "phone-call-duration";
    }
}
