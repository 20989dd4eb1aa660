package com.torlatro.collect.android.logic;

import com.torlatro.commons.audit.AuditUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Xpath function to obtain the phone call log recorded for the form.
 */
public class PhoneCallLogFunctionHandler implements IFunctionHandler {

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
        String callLog = null;

        // Any missing part of the context yields "".
        if (ec != null && ec.getMainInstance() != null && ec.getMainInstance().getRoot() != null) {

            callLog = AuditUtils.getPhoneCallLog(ec.getMainInstance().getRoot());

            // For backwards compatibility with older forms, check if the metadata:audit node has any data.
            // If blank, proceed to also check the active question itself.
            if (StringUtils.isBlank(callLog)) {
                // See if the calculation field itself already captured the data using the older XPath function approach
                TreeElement calculationField = ec.getMainInstance().resolveReference(ec.getContextRef());
                if (calculationField != null && calculationField.getValue() != null) {
                    callLog = calculationField.getValue().getDisplayText();

                    // If it's not blank, make sure to store this value to metadata:audit node
                    if (StringUtils.isNotBlank(callLog)) {
                        AuditUtils.setPhoneCallLog(ec.getMainInstance().getRoot(), callLog);
                    }
                }
            }
        }

        // Return a non-null string
        return StringUtils.defaultString(callLog);
    }

    @Override
    public String getName() {
        return "phone-call-log";
    }
}
