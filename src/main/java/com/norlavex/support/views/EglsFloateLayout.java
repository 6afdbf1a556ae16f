/*
 * A FrameLayout that records the finger's raw screen position on each touch and, once moving is
 * enabled, drags itself with the finger while staying inside the game display size held in
 * EglsBase. onTouchEvent stores the start point on ACTION_DOWN. On ACTION_MOVE it marks a drag and
 * repositions the view, and on ACTION_UP it clears the drag state and offsets. It then hands every
 * event to FrameLayout, so a click still works. Callers read the touch getters and isMoving to
 * tell a drag from a tap, and isOnLeft or isOnRight to learn which half of the display holds the
 * view's centre.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norlavex.support.components.EglsBase;

/**
 * FrameLayout的万能扩展
 */
public class EglsFloateLayout extends FrameLayout {
    
    private float originalX;		// 移动前初始的X轴位置
    private float originalY;		// 移动前初始的Y轴位置
    /**
     * Raw screen position of the finger at ACTION_DOWN, so the view moves by the finger's raw
     * distance from this point.
     */
    private float originalRawX;
    private float originalRawY;
    private float currentTouchX = 0;
    private float currentTouchY = 0;
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    /**
     * Distance from the view's left edge to the finger at ACTION_DOWN, and zero after ACTION_UP.
     */
    private float offsetTouchX = 0;
    private float offsetTouchY = 0;
    
    private boolean isMoving = false;		// 记录对象是否正在移动
    
    /**
     * Off by default, and then the view never moves, though isMoving is still tracked.
     */
    private boolean isEnableMove = false;	// 是否允许偏移
    
    public EglsFloateLayout(Context context) {
        super(context);
        
        // 默认可点击
        this.setClickable(true);
    }
    
    public EglsFloateLayout(Context context, AttributeSet attr) {
        super(context, attr);
        
        // 默认可点击
        this.setClickable(true);
    }
    
    public EglsFloateLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        
        // 默认可点击
        this.setClickable(true);
    }
    
    public float getCurrentTouchX() {
        return currentTouchX;
    }
    
    public float getCurrentTouchY() {
        return currentTouchY;
    }
    
    public float getLastTouchX() {
        return lastTouchX;
    }
    
    public float getLastTouchY() {
        return lastTouchY;
    }
    
    public float getOffsetTouchX() {
        return offsetTouchX;
    }
    
    public float getOffsetTouchY() {
        return offsetTouchY;
    }
    
    public boolean isMoving() {
        return isMoving;
    }
    
    public boolean isOnLeft() {
        // Compares the view's horizontal centre with half the display width; e.g. a view 100 wide
        // at x 450 on a 1080 display has centre 500, which is at most 540, so it is on the left,
        // and isOnRight gives exactly the opposite answer.
        if (getX() + getMeasuredWidth() / 2 <= EglsBase.gameDisplayWidth / 2) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isOnRight() {
        if (getX() + getMeasuredWidth() / 2 > EglsBase.gameDisplayWidth / 2) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Records the touch, then lets FrameLayout consume it, so the move and release events that
     * drag and click the clickable layout arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null)
            return false;
        
        // Raw coordinates are relative to the screen, not to this view, so they stay consistent
        // while the view itself is being moved.
        currentTouchX = ev.getRawX();
        currentTouchY = ev.getRawY();
        
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            originalX = getX();
            originalY = getY();
            originalRawX = ev.getRawX();
            originalRawY = ev.getRawY();
            lastTouchX = currentTouchX;
            lastTouchY = currentTouchY;
            offsetTouchX = currentTouchX - getX();
            offsetTouchY = currentTouchY - getY();
            break;
        
        case MotionEvent.ACTION_MOVE:
            // lastTouchX and lastTouchY are set only on ACTION_DOWN, so the 16-pixel threshold on
            // either axis is measured from the down point, and once crossed isMoving stays true
            // until ACTION_UP.
            if (Math.abs(lastTouchX - currentTouchX) > 16 || Math.abs(lastTouchY - currentTouchY) > 16) {
                this.isMoving = true;
                
                if (isEnableMove) {
                    // Example: a view at x 200, touched at raw x 250, with the finger now at 300,
                    // gives newX 250.
                    float newX = originalX + ev.getRawX() - originalRawX;
                    float newY = originalY + ev.getRawY() - originalRawY;
                    
                    // 不允许移出屏幕
                    if (newX < 0)
                        newX = 0;
                    // Clamps the right edge; with a display 1080 wide and a view 100 wide, newX is
                    // at most 980.
                    if (newX > (EglsBase.gameDisplayWidth - getWidth()))
                        newX = EglsBase.gameDisplayWidth - getWidth();
                    setX(newX);
                    if (newY < 0)
                        newY = 0;
                    if (newY > (EglsBase.gameDisplayHeight - getHeight()))
                        newY = EglsBase.gameDisplayHeight - getHeight();
                    setY(newY);
                }
            }
            break;
        
        case MotionEvent.ACTION_UP:
            // Only ACTION_UP resets this state; ACTION_CANCEL reaches the default branch and
            // leaves isMoving and the touch values as they were.
            this.isMoving = false;
            
            currentTouchX = 0;
            currentTouchY = 0;
            offsetTouchX = 0;
            offsetTouchY = 0;
            break;
        
        default:
            break;
        }
        
        return super.onTouchEvent(ev);
    }
    
    public void setEnableMove(boolean isEnableMove) {
        this.isEnableMove = isEnableMove;
    }
}
