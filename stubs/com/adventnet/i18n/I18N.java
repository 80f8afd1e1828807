/*
 * Stand-in for the i18n framework's I18N, which the product runs on and which cannot be had here:
 * reads a message from the ciem_messages bundle and formats its arguments in.
 */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18N
{
    public static String getMsg(String key, Object[] args)
    {
        return MessageFormat.format(ResourceBundle.getBundle("ciem_messages").getString(key), args);
    }
}
