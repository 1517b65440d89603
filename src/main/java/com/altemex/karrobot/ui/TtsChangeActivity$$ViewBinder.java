/*
 * Connects the six ButterKnife-bound view fields of TtsChangeActivity to their views in the
 * layout. bind looks up each id in the source with findRequiredView and casts the view to the
 * field's type. unbind sets the same fields to null, so the activity no longer holds those views
 * after teardown.
 */
package com.altemex.karrobot.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.altemex.hazhirobot.R;

public class TtsChangeActivity$$ViewBinder<T extends com.altemex.karrobot.ui.TtsChangeActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView is used for every id. If the layout lacks any of these views, binding fails
    // and the error names the quoted field, instead of leaving that field null.
    view = finder.findRequiredView(source, R.id.tv_record_tag, "field 'mTvRecordTag'");
    target.mTvRecordTag = finder.castView(view, R.id.tv_record_tag, "field 'mTvRecordTag'");
    view = finder.findRequiredView(source, R.id.rb_girl, "field 'mRbGirl'");
    target.mRbGirl = finder.castView(view, R.id.rb_girl, "field 'mRbGirl'");
    view = finder.findRequiredView(source, R.id.rb_boy, "field 'mRbBoy'");
    target.mRbBoy = finder.castView(view, R.id.rb_boy, "field 'mRbBoy'");
    view = finder.findRequiredView(source, R.id.nrg_info, "field 'mNrgInfo'");
    target.mNrgInfo = finder.castView(view, R.id.nrg_info, "field 'mNrgInfo'");
    view = finder.findRequiredView(source, R.id.lvTtsModelList, "field 'mLvTtsModelList'");
    target.mLvTtsModelList = finder.castView(view, R.id.lvTtsModelList, "field 'mLvTtsModelList'");
    view = finder.findRequiredView(source, R.id.tv_create_already, "field 'mTvCreateAlready'");
    target.mTvCreateAlready = finder.castView(view, R.id.tv_create_already, "field 'mTvCreateAlready'");
  }

  @Override
  public void unbind(T target) {
    target.mTvRecordTag = null;
    target.mRbGirl = null;
    target.mRbBoy = null;
    target.mNrgInfo = null;
    target.mLvTtsModelList = null;
    target.mTvCreateAlready = null;
  }
}
