/*
 * Moves a view up or down by changing its RelativeLayout top margin on each animation frame. The
 * margin grows from the start margin to start plus or minus delta. The view's layout params must
 * be RelativeLayout.LayoutParams, or the cast fails.
 */
package cn.zenrevik.music.extend;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ShowLyricsAnimation extends Animation {

    Integer mMargintop;
    String mDirection;
    int mDelta;
    View mView;
    
    /**
     * @param _delta 改变的值
     * @param _direction 上移"up"或下移"down"
     */
    public ShowLyricsAnimation(View v, Integer _margintop, int _delta, String _direction){
        mMargintop = _margintop;
        mDirection = _direction;
        mDelta = _delta;
        mView = v;
    }

    /**
     * Example: margintop 100, delta 50 and "up" at interpolatedTime 0.5 give a top margin of 75,
     * and 50 at the end. Any other direction string leaves the margin unchanged but still
     * re-applies the params.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        
        RelativeLayout.LayoutParams listLayout = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        if (mDirection.equals("up")){
        	listLayout.topMargin = (int) (mMargintop - mDelta * interpolatedTime);
        }else if (mDirection.equals("down")){
        	listLayout.topMargin = (int) (mMargintop + mDelta * interpolatedTime);
        }
         
        mView.setLayoutParams(listLayout);
        mView.requestLayout();
    }

}
