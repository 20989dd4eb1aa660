/*
 * Expression function named collect-is-phone-app that ignores its arguments and returns whether
 * the app is currently the device's default phone app, as reported by the shared default phone app
 * manager.
 */
package com.torlatro.collect.android.logic;

import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.raltalor.collect.android.application.Collect;

public class CollectIsPhoneAppFunctionHandler implements IFunctionHandler {
    @Override
    public List<Class[]> getPrototypes() {
      return Collections.emptyList();
    }

    @Override
    public Object eval(Object[] args, EvaluationContext ec) {
      // The result is a Boolean, and neither args nor the evaluation context is used.
      return Collect.getDefaultPhoneAppManagerInstance().isCollectDefaultPhoneApp(Collect.getInstance());
    }

    @Override
    public boolean rawArgs() {
      return true;
    }

    @Override
    public String getName() {
      return "collect-is-phone-app";
    }

    @Override
    public boolean realTime() {
      return false;
    }
}
