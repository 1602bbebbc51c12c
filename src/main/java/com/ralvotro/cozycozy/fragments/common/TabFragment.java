/*
 * Builds a bottom bar of four tab buttons and highlights the chosen one. A tap recolors the bar
 * and then asks MainActivity's BackStack about that tab. If the tab's stack is empty, its root
 * screen opens. If the tab is already current, its stack is cleared and its root reopens.
 * Otherwise the tab's saved Bundle is popped and reopened. The int constants index tabs in
 * BackStack and are compared with MainActivity's current tab ID. mButtons exists only between
 * onCreateView and onDestroyView.
 */
package com.ralvotro.cozycozy.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.BackStack;
import com.ralvotro.cozycozy.common.Screen;

import java.util.HashMap;

public class TabFragment extends Fragment {

    /**
     * None means no screen was chosen, so the final dispatch changes nothing.
     */
    public static final int None = -1;
    public static final int Home = 0;
    public static final int Account  = 1;
    public static final int Shop = 2;
    public static final int Info = 3;

    /**
     * Keyed by the button's R.id, which is also the id that select receives.
     */
    private HashMap<Integer, ButtonHolder> mButtons;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Highlighting comes first, whichever navigation follows.
            select(id);

            BackStack backStack = ((MainActivity)getActivity()).getBackStack();
            int currentId = ((MainActivity)getActivity()).getCurrentTabID();

            // screenId is set only when a tab's stack is empty, and params only when an entry is
            // popped; the dispatch after the switch uses whichever one was set.
            int screenId = None;
            Bundle params = null;
            switch (id) {
            case R.id.buttonHome:
                // Home
                if (backStack.size(Home) == 0) {
                    // Nothing is saved for this tab yet, so its root screen opens.
                    screenId = Screen.BottomHome;
                    break;
                }
                // Tapping the tab already shown resets it. Its stack is dropped and the root is
                // reopened with a Bundle that carries the screenId, and return skips the final
                // dispatch.
                if (currentId == Home) {
                    backStack.clear(currentId);
                    Bundle b = new Bundle();
                    b.putInt("screenId", Screen.BottomHome);
                    ((MainActivity)getActivity()).changeScreen(Screen.BottomHome, b, true);
                    return;
                }
                // Another tab is current, so the Bundle that pop returns for this tab is reopened
                // below.
                params = backStack.pop(Home);
                break;
            // Account, Shop and Info repeat Home's three cases with their own tab index and root
            // screen.
            case R.id.buttonAccount:
                // Account
                if (backStack.size(Account) == 0) {
                    screenId = Screen.BottomAccount;
                    break;
                }
                if (currentId == Account) {
                    backStack.clear(currentId);
                    Bundle b = new Bundle();
                    b.putInt("screenId", Screen.BottomAccount);
                    ((MainActivity)getActivity()).changeScreen(Screen.BottomAccount, b, true);
                    return;
                }
                params = backStack.pop(Account);
                break;
            case R.id.buttonShop:
                // Shop
                if (backStack.size(Shop) == 0) {
                    screenId = Screen.BottomShop;
                    break;
                }
                if (currentId == Shop) {
                    backStack.clear(currentId);
                    Bundle b = new Bundle();
                    b.putInt("screenId", Screen.BottomShop);
                    ((MainActivity)getActivity()).changeScreen(Screen.BottomShop, b, true);
                    return;
                }
                params = backStack.pop(Shop);
                break;
            case R.id.buttonInfo:
                // Info
                if (backStack.size(Info) == 0) {
                    screenId = Screen.BottomInfo;
                    break;
                }
                if (currentId == Info) {
                    backStack.clear(currentId);
                    Bundle b = new Bundle();
                    b.putInt("screenId", Screen.BottomInfo);
                    ((MainActivity)getActivity()).changeScreen(Screen.BottomInfo, b, true);
                    return;
                }
                params = backStack.pop(Info);
                break;
            }

            // With no popped Bundle, only a root screen id can open a screen.
            if (params == null) {
                if (screenId != None) {
                    ((MainActivity)getActivity()).changeScreen(screenId);
                }
            } else {
                ((MainActivity)getActivity()).changeScreen(params);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_bottom, container, false);

        // Rebuilt on every view creation because onDestroyView sets it to null.
        mButtons = new HashMap<Integer, ButtonHolder>();

        ButtonHolder holder;
        holder = new ButtonHolder();
        holder.mButton = v.findViewById(R.id.buttonHome);
        holder.mIcon = (ImageView)v.findViewById(R.id.imageHome);
        holder.mText = (TextView)v.findViewById(R.id.textHome);
        holder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonHome, holder);

        holder = new ButtonHolder();
        holder.mButton = v.findViewById(R.id.buttonAccount);
        holder.mIcon = (ImageView)v.findViewById(R.id.imageAccount);
        holder.mText = (TextView)v.findViewById(R.id.textAccount);
        holder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonAccount, holder);

        holder = new ButtonHolder();
        holder.mButton = v.findViewById(R.id.buttonShop);
        holder.mIcon = (ImageView)v.findViewById(R.id.imageShop);
        holder.mText = (TextView)v.findViewById(R.id.textShop);
        holder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonShop, holder);

        holder = new ButtonHolder();
        holder.mButton = v.findViewById(R.id.buttonInfo);
        holder.mIcon = (ImageView)v.findViewById(R.id.imageInfo);
        holder.mText = (TextView)v.findViewById(R.id.textInfo);
        holder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonInfo, holder);

        // Home starts highlighted.
        select(R.id.buttonHome);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // select reads mButtons, so it must not run after this point.
        mButtons = null;
    }

    public void select(int id) {
        // Every tab is reset to gray first, then only the matching tab gets the configured icon
        // color; an id with no holder leaves all tabs gray.
        int color = getActivity().getResources().getColor(R.color.text_gray);
        for (ButtonHolder holder : mButtons.values()) {
            holder.mText.setTextColor(color);
            holder.mIcon.setColorFilter(color);
        }

        ButtonHolder holder = mButtons.get(id);
        if (holder != null) {
            color = ((MainActivity)getActivity()).getMMApplication().setting.iconColor;
            holder.mText.setTextColor(color);
            holder.mIcon.setColorFilter(color);
        }
    }

    /**
     * Holds one tab's container, icon and label so select can recolor them without view lookups.
     */
    private static class ButtonHolder {
        View mButton;
        ImageView mIcon;
        TextView mText;
    }
}
