package com.cyrerix.SugarDrone.Components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView that swaps its typeface for a bundled Roboto font matching the current bold or italic
 * style.
 */
public class RobotoTextView extends TextView {

    /**
     * Static and shared by all instances, so each font file is loaded from assets at most once per
     * process.
     */
    private static Map<FontTypes, Typeface> typefaceCache = new HashMap<FontTypes, Typeface>();
    private static Map<FontTypes, String> fontMap = new HashMap<FontTypes, String>();


    //Epic Constructor
    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //use the custom font
        createFont(context);
    }


    //Standard Constructor
    public RobotoTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        //use the custom font
        createFont(context);
    }


    //When creating programmatically
    public RobotoTextView(Context context) {
        super(context);

        //use the custom font
        createFont(context);
    }


    //Create a font drawn from the assets
    public void createFont(Context context) {

        // Skipped in the layout editor preview.
        if ( !this.isInEditMode() ) {
            //fill font list if it's empty
            if ( fontMap.isEmpty() ) {
                fontMap.put(FontTypes.LIGHT, "Roboto-Light.ttf");
                fontMap.put(FontTypes.BOLD, "Roboto-Medium.ttf");
                fontMap.put(FontTypes.ITALIC, "Roboto-Italic.ttf");
                fontMap.put(FontTypes.BOLD_ITALIC, "Roboto-MediumItalic.ttf");
            }


            int style = Typeface.NORMAL;

            //If there's a typeface, get its style
            if ( null != this.getTypeface() )
                style = this.getTypeface().getStyle();


            //default to light font
            FontTypes robotoFontType = FontTypes.LIGHT;//Fetch the appropriate font

            // Normal style and any other value fall back to LIGHT, so plain text uses Roboto-Light
            // and bold uses Roboto-Medium.
            switch ( style ) {
                case Typeface.BOLD:
                    robotoFontType = FontTypes.BOLD;
                    break;

                case Typeface.ITALIC:
                    robotoFontType = FontTypes.ITALIC;
                    break;

                case Typeface.BOLD_ITALIC:
                    robotoFontType = FontTypes.BOLD_ITALIC;
                    break;
                default:
                    break;
            }


            Typeface font = getRobotoTypeface(context, robotoFontType);//Get the appropriate font

            // The Roboto file itself carries the weight and slant, so no style flag is passed.
            this.setTypeface(font); //Set the font
        }
    }


    //Get the roboto font of the specified type
    private static Typeface getRobotoTypeface(Context context, FontTypes fontType) {

        String fontPath = fontMap.get(fontType);//get the font name

        if ( !typefaceCache.containsKey(fontType) ) {
            // The font file named in fontMap must exist in assets.
            typefaceCache.put(fontType, Typeface.createFromAsset(context.getAssets(), fontPath));
        }

        return typefaceCache.get(fontType);
    }


    //The various font types available
    public enum FontTypes {
        LIGHT,
        BOLD,
        ITALIC,
        BOLD_ITALIC


    }

}
