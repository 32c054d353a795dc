// Stand-in for FragNav (com.ncapdevi:frag-nav, not served by any registry): one fragment stack per tab
// in one container; only the current tab's top fragment is shown, the others are hidden.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ncapdevi.fragnav.tabhistory.NavigationStrategy;
import com.ncapdevi.fragnav.tabhistory.UnlimitedTabHistoryStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {
    public static final int DETACH = 0;
    public static final int HIDE = 1;
    private static final String KEY_TAB = "fragnav.currentTab";
    private static final String KEY_TAGS = "fragnav.tags.";

    public enum TransactionType { PUSH, POP, REPLACE }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private List<Fragment> rootFragments = new ArrayList<>();
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private final List<Integer> tabHistory = new ArrayList<>();
    private int currentTab = -1;
    private int fragmentHideStrategy = DETACH;
    private NavigationStrategy navigationStrategy;
    private FragNavTransactionOptions defaultTransactionOptions;
    private TransactionListener transactionListener;
    private int tagCount;

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void setRootFragments(List<Fragment> rootFragments) {
        this.rootFragments = new ArrayList<>(rootFragments);
    }

    public void setFragmentHideStrategy(int strategy) {
        fragmentHideStrategy = strategy;
    }

    public void setNavigationStrategy(NavigationStrategy strategy) {
        navigationStrategy = strategy;
    }

    public void setDefaultTransactionOptions(FragNavTransactionOptions options) {
        defaultTransactionOptions = options;
    }

    public FragNavTransactionOptions getDefaultTransactionOptions() {
        return defaultTransactionOptions;
    }

    public void setTransactionListener(TransactionListener listener) {
        transactionListener = listener;
    }

    public void initialize(int index, Bundle savedInstanceState) {
        stacks.clear();
        for (int i = 0; i < rootFragments.size(); i++) stacks.add(new Stack<>());
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TAB)) {
            for (int i = 0; i < stacks.size(); i++) {
                ArrayList<String> tags = savedInstanceState.getStringArrayList(KEY_TAGS + i);
                if (tags == null) continue;
                for (String tag : tags) {
                    Fragment f = fragmentManager.findFragmentByTag(tag);
                    if (f != null) stacks.get(i).push(f);
                }
            }
            index = savedInstanceState.getInt(KEY_TAB);
        }
        currentTab = -1;
        switchTab(index, null);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment f : stacks.get(i)) tags.add(f.getTag());
            outState.putStringArrayList(KEY_TAGS + i, tags);
        }
    }

    public void switchTab(int index) {
        switchTab(index, null);
    }

    public void switchTab(int index, FragNavTransactionOptions options) {
        if (index == currentTab) return;
        FragmentTransaction ft = beginTransaction(options, false);
        hideCurrent(ft);
        currentTab = index;
        tabHistory.remove(Integer.valueOf(index));
        tabHistory.add(index);
        Stack<Fragment> stack = stacks.get(index);
        if (stack.isEmpty()) stack.push(rootFragments.get(index));
        show(ft, stack.peek());
        commit(ft);
        if (transactionListener != null) transactionListener.onTabTransaction(getCurrentFrag(), index);
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, defaultTransactionOptions);
    }

    public void pushFragment(Fragment fragment, FragNavTransactionOptions options) {
        if (fragment == null || currentTab < 0) return;
        FragmentTransaction ft = beginTransaction(options, false);
        hideCurrent(ft);
        getCurrentStack().push(fragment);
        show(ft, fragment);
        commit(ft);
        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    public boolean popFragment() {
        return popFragment(defaultTransactionOptions);
    }

    /**
     * Pops the current tab's top fragment; at a tab's root, the unlimited tab history goes back to
     * the tab visited before. Returns false when there is nothing to go back to.
     */
    public boolean popFragment(FragNavTransactionOptions options) {
        Stack<Fragment> stack = getCurrentStack();
        if (stack == null) return false;
        if (stack.size() > 1) {
            FragmentTransaction ft = beginTransaction(options, true);
            ft.remove(stack.pop());
            show(ft, stack.peek());
            commit(ft);
            if (transactionListener != null) transactionListener.onFragmentTransaction(getCurrentFrag(), TransactionType.POP);
            return true;
        }
        if (navigationStrategy instanceof UnlimitedTabHistoryStrategy && tabHistory.size() > 1) {
            tabHistory.remove(tabHistory.size() - 1);
            int previous = tabHistory.get(tabHistory.size() - 1);
            ((UnlimitedTabHistoryStrategy) navigationStrategy).fragNavSwitchController.switchTab(previous, options);
            switchTab(previous, options);
            return true;
        }
        return false;
    }

    public Fragment getCurrentFrag() {
        Stack<Fragment> stack = getCurrentStack();
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    public Stack<Fragment> getCurrentStack() {
        return currentTab < 0 || currentTab >= stacks.size() ? null : stacks.get(currentTab);
    }

    public int getCurrentStackIndex() {
        return currentTab;
    }

    private FragmentTransaction beginTransaction(FragNavTransactionOptions options, boolean pop) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (options != null) {
            if (pop) {
                ft.setCustomAnimations(options.popEnterAnimation, options.popExitAnimation);
            } else {
                ft.setCustomAnimations(options.enterAnimation, options.exitAnimation);
            }
            ft.setTransition(options.transition);
        }
        return ft;
    }

    private void hideCurrent(FragmentTransaction ft) {
        Fragment current = getCurrentFrag();
        if (current == null) return;
        if (fragmentHideStrategy == HIDE) ft.hide(current); else ft.detach(current);
    }

    private void show(FragmentTransaction ft, Fragment fragment) {
        if (fragment.isAdded()) {
            if (fragmentHideStrategy == HIDE) ft.show(fragment); else ft.attach(fragment);
        } else {
            ft.add(containerId, fragment, "fragnav" + (tagCount++));
        }
    }

    private void commit(FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }
}
