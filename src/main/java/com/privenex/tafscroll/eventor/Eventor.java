/*
 * Defines the contract for a scroll driver: lifecycle calls, setters for scroll and paging
 * settings, directional scroll and leap commands, and state notification to listeners. Each
 * numbered enum converts between constants and integer codes through getValue and parse. Params
 * holds the current settings with their defaults.
 */
package com.privenex.tafscroll.eventor;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface Eventor {

    /**
     * These values reach listeners through onEventorStateChanged.
     */
    enum State{
        STOPPED,
        DEACTIVATED,
        SCROLL_STARTED,
        SCROLL_STOPPED ,
        LEAP_COMPLETED,
        PAGING_STARTED
    }

    enum ScrollOrientation {
        VERTICAL(1),
        HORIZONTAL(2),
        ALL(3);

        private int value;
        /**
         * Built once in the static block from every constant, mapping code to constant. Codes must
         * stay unique, or a later constant replaces an earlier one in the map.
         */
        private static final Map<Integer, ScrollOrientation> lookup = new HashMap<Integer, ScrollOrientation>();

        static {
            for (ScrollOrientation s : EnumSet.allOf(ScrollOrientation.class))
                lookup.put(s.getValue(), s);
        }

        private ScrollOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code falls back to code 1, so parse(7) returns VERTICAL. The recursion ends
         * only because code 1 is in the map. Removing or renumbering the constant with value 1
         * would make parse recurse until the stack overflows.
         */
        public static ScrollOrientation parse(int code) {
            ScrollOrientation ret = lookup.get(code);
            if(ret == null){
                ret = parse(1);
            }
            return ret;
        }
    }

    enum ScrollType {
        SMOOTH(1),
        RECYCLED(2);

        private int value;
        private static final Map<Integer, ScrollType> lookup = new HashMap<Integer, ScrollType>();

        static {
            for (ScrollType s : EnumSet.allOf(ScrollType.class))
                lookup.put(s.getValue(), s);
        }

        private ScrollType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes resolve to SMOOTH through the same code-1 fallback.
         */
        public static ScrollType parse(int code) {
            ScrollType ret = lookup.get(code);
            if(ret == null){
                ret = parse(1);
            }
            return ret;
        }
    }

    enum SwipeMode {
        STATIC(1),
        KINETIC(2),
        LEAPING(3);

        private int value;
        private static final Map<Integer, SwipeMode> lookup = new HashMap<Integer, SwipeMode>();

        static {
            for (SwipeMode s : EnumSet.allOf(SwipeMode.class))
                lookup.put(s.getValue(), s);
        }

        private SwipeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes resolve to STATIC through the same code-1 fallback.
         */
        public static SwipeMode parse(int code) {
            SwipeMode ret = lookup.get(code);
            if(ret == null){
                ret = parse(1);
            }
            return ret;
        }
    }

    enum SpeedMode {
        CONSTANT(1),
        DYNAMIC(2);

        private int value;
        private static final Map<Integer, SpeedMode> lookup = new HashMap<Integer, SpeedMode>();

        static {
            for (SpeedMode s : EnumSet.allOf(SpeedMode.class))
                lookup.put(s.getValue(), s);
        }

        private SpeedMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes resolve to CONSTANT through the same code-1 fallback.
         */
        public static SpeedMode parse(int code) {
            SpeedMode ret = lookup.get(code);
            if(ret == null){
                ret = parse(1);
            }
            return ret;
        }
    }

    enum PagingMode {
        NONE(1),
        QUARTER(2),
        HALF(3),
        PAGE(4),
        THREE_QUARTER(5);

        private int value;
        private static final Map<Integer, PagingMode> lookup = new HashMap<Integer, PagingMode>();

        static {
            for (PagingMode s : EnumSet.allOf(PagingMode.class))
                lookup.put(s.getValue(), s);
        }

        private PagingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown code resolves to NONE, so a bad stored code disables paging.
         */
        public static PagingMode parse(int code) {
            PagingMode ret = lookup.get(code);
            if(ret == null){
                ret = parse(1);
            }
            return ret;
        }

    }

    /**
     * Unlike the enums above, Direction has no integer codes.
     */
    enum Direction {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    /**
     * The fields are public and mutable. AccessibilityEventor returns this same instance from
     * getParams, so callers see and can change the live settings.
     */
    class Params {

        public PagingMode pagingMode = PagingMode.NONE;
        /**
         * The delay is in milliseconds. The single-argument setPagingParams leaves it unchanged.
         */
        public int pagingDelayMs = 500;
        public boolean enableInfinitePaging = true;

        public ScrollOrientation scrollOrientation = ScrollOrientation.VERTICAL;

        /**
         * With no initializer, scrollType is null until assigned.
         */
        public ScrollType scrollType;

        public int scrollSpeed = 50;

        public boolean reverseScrollDirection = false;

        /**
         * (0,0) doubles as unset, because setScrollStartPosition treats any zero coordinate as
         * missing.
         */
        public Point scrollStartPosition = new Point(0, 0);

        /**
         * The timeout is held in milliseconds, matching the seconds-to-milliseconds conversion in
         * setScrollTimeout.
         */
        public int scrollTimeoutMs = 0;

        /**
         * Starts as an empty Rect, so the first non-empty bounds always count as a change.
         */
        public Rect windowBounds = new Rect();

    }

    interface Listener {
        void onEventorStateChanged(State state);
    }

    void addListener(Eventor.Listener listener);
    void removeListener(Eventor.Listener listener);


    boolean start();
    boolean stop();
    boolean activate();
    boolean deactivate();
    boolean pause();
    boolean resume();
    boolean isPaused();
    boolean isActivated();

    void applyStaticParams();
    void setWindowBounds(Rect rect);
    void setScrollStartPosition(Point scrollStartPosition);
    void setScrollSpeed(int speed);
    void setScrollTimeout(int scrollTimeout);
    void setScrollOrientation(Eventor.ScrollOrientation scrollOrientation);
    void setScrollType(Eventor.ScrollType scrollType);
    void setPagingParams(PagingMode pagingMode, int pagingDelayMs, boolean infinitePaging);
    void setPagingParams(PagingMode pagingMode);
    void toggleScrollDirectionReverse(boolean enabled);
    void toggleSwipeMode(SwipeMode mode, boolean enabled, int pointerCount);

    boolean isScrolling();
    boolean isPaging();
    boolean isScrollingUp();
    boolean isScrollingDown();
    boolean isScrollingRight();
    boolean isScrollingLeft();

    boolean pauseScrolling();
    boolean scrollUp();
    boolean scrollDown();
    boolean scrollRight();
    boolean scrollLeft();

    boolean scrollToTop();
    boolean scrollToBottom();
    boolean scrollToRightmost();
    boolean scrollToLeftmost();

    void applyParams();
    Eventor.Params  getParams();

}
