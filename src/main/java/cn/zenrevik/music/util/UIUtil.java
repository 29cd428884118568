/*
 * Stateless helpers for screens: toasts, window setup, loading images from files, turning a
 * Drawable into a Bitmap, formatting milliseconds as minutes and seconds, density conversions,
 * shrinking text size for long strings, estimating a string's display width and stripping certain
 * characters from a file name.
 */
package cn.zenrevik.music.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

/**
 * @description: 整个应用程序所使用到的小功能类
 */

public class UIUtil
{

	/**
	 * @description:吐司 Toast
	 */
	public static void showToast(Context context,String message,boolean longLength)
	{
		Toast.makeText(context, message, longLength?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
	}
	public static void showToast(Context context,int resId,boolean longLength)
	{
		Toast.makeText(context, resId, longLength?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * @description:初始化显示页面
	 * @param: Activity 显示页面  Context 应用程序上下文
	 * @return: 显示页面初始化
	 */
	public static void initActivity(Activity infromActivity,Context context)
	{
		//Activity无标题
		infromActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//控制音量
		infromActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * @description:从文件中产生 Drawable
	 * @param: Drawable 文件路径
	 * @return: Drawable
	 */	
	public static Drawable genDrawable(String filepath)
	{
			Drawable drawable = BitmapDrawable.createFromPath(filepath);
			return drawable;
	}
	
	/**
	 * @description:从文件中产生 Bitmap
	 * @param: Bitmap 文件路径
	 * @return: bitmap
	 */
	public static Bitmap genBitmap(String filepath)
	{
		// decodeFile returns null when the file cannot be decoded, so callers must check.
		Bitmap bm=BitmapFactory.decodeFile(filepath); 
		return bm;
	}
	
	/**
	 * @description:drawable转成bitmap
	 * @param: drawable
	 * @return: 方法结果 Bitmap类型
	 */
   public static Bitmap drawableToBitmap(Drawable drawable) 
    { 
	   int width = drawable.getIntrinsicWidth(); 
	   int height = drawable.getIntrinsicHeight(); 
	   // Non-opaque drawables get ARGB_8888 to keep transparency; opaque ones use the smaller
	   // RGB_565. The bitmap uses the intrinsic size and setBounds makes the drawable fill it.
	   Bitmap bitmap = Bitmap.createBitmap(width, height,drawable.getOpacity() != PixelFormat.OPAQUE ?Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565); 
	   Canvas canvas = new Canvas(bitmap); 
	   drawable.setBounds(0, 0, width, height); 
	   drawable.draw(canvas); 
	   return bitmap; 
    }
	/**
	 * @description:时间转换成00:00 的形式
	 * @param: 需要转换的时间
	 * @return: 方法结果 String类型
	 */
	public static String makeTimeString(long milliSecs)
	{
		// Example: 125000 ms gives m = 2 and s = 5000 / 1000 = 5, so 02:05. Minutes are not
		// wrapped into hours, so 3600000 ms gives 60:00.
		StringBuffer sb = new StringBuffer();
		long m;
		m = (milliSecs / 60000);
		sb.append((m<10)?("0"+m):m).append(":");
		long s;
		s = ((milliSecs % 60000) / 1000);
		sb.append((s<10)?("0"+s):s);
		return sb.toString();
	}
	
	/**
	 * @description:将dip值转换为pix值
	 * @param: dip 屏幕密度
	 * @return: pix
	 */
	public static int dipToPix(int dip,float density)
	{
	   // Fractions are truncated: 10 dip at density 1.5 gives 15.
	   return (int)(dip*density);
	}
	
	/**
	 * @description:将pix值转换为dip值
	 * @param: pix 屏幕密度
	 * @return: dip
	 */
	public static int pixToDip(int pix,int density)
	{
	   // DENSITY_DEFAULT is 160; multiplying before the integer division keeps precision, so 240
	   // px at density 240 gives 160.
	   return pix*DisplayMetrics.DENSITY_DEFAULT/density;
	}

	/**
	 * @description:调整字符串的尺寸
	 * @return:默认字符串所需尺寸
	 */
	public static float adjustTextsize(float default_textsize, int ref, int curLength)
	{
		// Strings shorter than ref keep the default size; otherwise it scales down, e.g. ref 10,
		// length 20, size 16 gives 8.
		return (curLength<ref)?default_textsize:(ref*default_textsize/curLength);

	}
	
	public static int strlen(String src)
	{
		if(src==null|| src.length()<=0)
		{
			return 0;
		}
		float length=0;
        // ASCII digits and letters count 1, any other letter 2.5, everything else 1; the total is
        // truncated, so a and one non-ASCII letter give 3.
        for(int i=src.length()-1;i>=0;i--)
        {
        	char temp=src.charAt(i);
        	if((temp >= '0' && temp <= '9') || (temp >= 'a' && temp <= 'z') || (temp >= 'A' && temp <= 'Z'))
        	{ 
        		length++;
        	}else if(Character.isLetter(temp))
        	{
        		length+=2.5;
        	}else
        	{
        		length++;
        	}  
        }
        return (int) length;
	}
	
	public static String filePath(String src)
	{
		//特殊字符 "&|<|>|[|]|{|}|^|=|;|!|'|+|,|`|~| 
		src = src.replaceAll("[&<>\\[\\]{}^=;!'+,`~ ]", "");
		return src;
	}
}
