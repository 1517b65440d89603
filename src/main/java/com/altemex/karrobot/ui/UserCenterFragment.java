package com.altemex.karrobot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.UserInfo;
import com.altemex.karrobot.util.ImageLoaderUtils;
import com.altemex.karrobot.util.UserInfoUtils;
import com.altemex.karrobot.view.CircleImageView;

/**
 * The user tab of HomeActivity: the signed-in user as stored at login, and logging out.
 */
public class UserCenterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_center, container, false);
        UserInfo userInfo = UserInfoUtils.getUserInfo(getActivity());
        if (userInfo != null) {
            String phone = userInfo.getPhone() == null ? "" : userInfo.getPhone();
            // The phone number stands in for a missing nickname.
            ((TextView) view.findViewById(R.id.tv_nick_name)).setText(
                    TextUtils.isEmpty(userInfo.getNickName()) ? phone : userInfo.getNickName());
            ((TextView) view.findViewById(R.id.tv_phone)).setText(phone);
            if (!TextUtils.isEmpty(userInfo.getAvatarURL())) {
                ImageLoaderUtils.getInstance().getImgFromNetByUrl(userInfo.getAvatarURL(),
                        (CircleImageView) view.findViewById(R.id.img_user_avatar), R.drawable.icon_avatar1);
            }
        }
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_logout) {
            // HomeActivity is below this tab already: it gets the intent in onNewIntent and
            // signs out there.
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.putExtra("logout", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
