package com.torlatro.collect.android.logic;

import static org.junit.Assert.assertEquals;

import com.torlatro.commons.audit.AuditUtils;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryControllerTest;
import org.elrovex.xpath.XPathParseTool;
import org.junit.Test;

public class PhoneCallLogFunctionHandlerTest {
    @Test
    public void readsTheFormsCallLogOrMovesAnOlderOneThere() throws Exception {
        FormDef form = FormEntryControllerTest.load(null);
        form.getEvaluationContext().addFunctionHandler(new PhoneCallLogFunctionHandler());
        form.initialize(true, new InstanceInitializationFactory());
        TreeElement root = form.getMainInstance().getRoot();
        TreeElement name = root.getChild("name", 0);
        EvaluationContext atName = new EvaluationContext(form.getEvaluationContext(), name.getRef());
        assertEquals("", XPathParseTool.parseXPath("phone-call-log()").eval(form.getMainInstance(), atName));

        // a log kept in the field itself, as older forms did, moves to the form's root
        name.setValue(new StringData("call,1,60"));
        assertEquals("call,1,60", XPathParseTool.parseXPath("phone-call-log()").eval(form.getMainInstance(), atName));
        assertEquals("call,1,60", AuditUtils.getPhoneCallLog(root));
        AuditUtils.setPhoneCallLog(root, "call,2,30");
        assertEquals("call,2,30", XPathParseTool.parseXPath("phone-call-log()").eval(form.getMainInstance(), atName));
    }
}
