/*
 * Generated ButterKnife binder: bind looks up the tv_robot_voice and tv_new views in the source,
 * throwing if either is absent, and stores them in the target's mTvRobotVoice and mTvNew fields.
 */
package com.altemex.karrobot.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.altemex.hazhirobot.R;

public class DeviceInfoActivity$$ViewBinder<T extends DeviceInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_robot_voice, "field 'mTvRobotVoice'");
    target.mTvRobotVoice = finder.castView(view, R.id.tv_robot_voice, "field 'mTvRobotVoice'");
    view = finder.findRequiredView(source, R.id.tv_new, "field 'mTvNew'");
    target.mTvNew = finder.castView(view, R.id.tv_new, "field 'mTvNew'");
  }

  /**
   * Clears both fields so the target stops holding the views.
   */
  @Override
  public void unbind(T target) {
    target.mTvRobotVoice = null;
    target.mTvNew = null;
  }
}
