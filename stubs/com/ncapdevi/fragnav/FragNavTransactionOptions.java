// Stand-in for FragNav (com.ncapdevi:frag-nav, not served by any registry): animations and transition
// style of one fragment transaction.
package com.ncapdevi.fragnav;

public class FragNavTransactionOptions {
    public static final Companion Companion = new Companion();

    final int transition;
    final int enterAnimation;
    final int exitAnimation;
    final int popEnterAnimation;
    final int popExitAnimation;

    private FragNavTransactionOptions(Builder b) {
        transition = b.transition;
        enterAnimation = b.enterAnimation;
        exitAnimation = b.exitAnimation;
        popEnterAnimation = b.popEnterAnimation;
        popExitAnimation = b.popExitAnimation;
    }

    public static final class Companion {
        public Builder newBuilder() {
            return new Builder();
        }
    }

    public static class Builder {
        private int transition;
        private int enterAnimation;
        private int exitAnimation;
        private int popEnterAnimation;
        private int popExitAnimation;

        public Builder customAnimations(int enter, int exit, int popEnter, int popExit) {
            enterAnimation = enter;
            exitAnimation = exit;
            popEnterAnimation = popEnter;
            popExitAnimation = popExit;
            return this;
        }

        public Builder transitionStyle(int transitionStyle) {
            transition = transitionStyle;
            return this;
        }

        public FragNavTransactionOptions build() {
            return new FragNavTransactionOptions(this);
        }
    }
}
