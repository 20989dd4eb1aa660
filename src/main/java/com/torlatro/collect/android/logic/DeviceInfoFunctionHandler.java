package com.torlatro.collect.android.logic;

import android.os.Build;

import com.torlatro.collect.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.raltalor.collect.android.application.Collect;

/**
 * Xpath function to obtain the phone's brand, model, Android version and TorlaTro Collect version.
 */
public class DeviceInfoFunctionHandler implements IFunctionHandler {

  @Override
  public List<Class[]> getPrototypes() {
    return Collections.emptyList();
  }

  @Override
  public Object eval(Object[] args, EvaluationContext ec) {
    // Joined with '|' into four fields, e.g. brand|model|release|TorlaTro Collect 2.81.4 (build
    // id). A '|' inside a field is not escaped, so splitting the result can give more parts.
    List<String> deviceInfo = new ArrayList<>();
    deviceInfo.add(android.os.Build.BRAND);
    deviceInfo.add(android.os.Build.MODEL);
    deviceInfo.add(Build.VERSION.RELEASE);
    // The version text is fixed here; only the build id comes from resources.
    deviceInfo.add("TorlaTro Collect 2.81.4 (" +
        Collect.getInstance().getString(R.string.build_id) + ")");

    return StringUtils.join(deviceInfo, "|");
  }

  @Override
  public boolean rawArgs() {
    return true;
  }

  @Override
  public String getName() {
    return "device-info";
  }

  @Override
  public boolean realTime() {
    return false;
  }

}
