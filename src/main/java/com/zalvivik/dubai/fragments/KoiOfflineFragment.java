/*
 * Shows the offline screen: the logged-in driver's name, car model and photo, plus a button that
 * reports a go-online request to the attached activity. onCreateView hides the content layout and
 * then calls show with mNeedEntryAnimation, so that flag must be set before the view is created.
 * onViewCreated then fills in the profile views. On detach, reflection sets the platform
 * Fragment's mChildFragmentManager field to null, and a RuntimeException is thrown if that field
 * cannot be found or written.
 */
package com.zalvivik.dubai.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvivik.dubai.R;
import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.utils.KoiViewUtil;
import com.zalvivik.dubai.views.KoiAnimatingLayout;
import com.zalvivik.dubai.views.KoiCircleImageView;

import java.lang.reflect.Field;

public class KoiOfflineFragment extends KoiBaseFragment {
    /**
     * Read once in onCreateView; changing it afterwards has no effect on the current view.
     */
    public boolean mNeedEntryAnimation;
    private KoiAnimatingLayout contentLayout;
    private TextView mNameTv, mCarNameTv;
    private KoiCircleImageView mProfileIv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offline, container, false);
        contentLayout = (KoiAnimatingLayout) mView.findViewById(R.id.lt_content);
        KoiViewUtil.setViewVisible(contentLayout, false);
        contentLayout.show(mNeedEntryAnimation);
        addClickListeners();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has assigned mView, so the lookups in setValues find the
        // inflated views.
        setValues();
    }

    private void setValues() {
        if (mView != null) {
            mNameTv = (TextView) mView.findViewById(R.id.tv_profile_name_offline);
            mCarNameTv = (TextView) mView.findViewById(R.id.tv_profile_car_offline);
            mProfileIv = (KoiCircleImageView) mView.findViewById(R.id.iv_profile_picture_offline);
            // Without a logged-in driver the views keep their layout defaults; when a driver
            // exists, getCar() is assumed non-null.
            if (KoiApplication .getLoggedInDriver() != null) {
                mNameTv.setText(KoiApplication .getLoggedInDriver().getFullName());
                mCarNameTv.setText(KoiApplication .getLoggedInDriver().getCar().getFullModel());
                KoiViewUtil.setImageUrlForImageView(mProfileIv, KoiApplication .getLoggedInDriver()
                        .getImageUrl());
            }
        }
    }

    private void addClickListeners() {
        if (mView != null) {
            Button goOnlineButton = (Button) mView.findViewById(R.id.btn_go_online);
            goOnlineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getAttachedActivity().onGoOnlineClicked();
                }
            });
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // getDeclaredField only sees fields declared directly on android.app.Fragment, and
            // setAccessible(true) lets the following write pass Java access checks.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
