/*
 * Named entry with a priority whose getCount picks one of four integers by language code. It
 * returns the Russian, Indonesian or Arabic value for "ru", "in" or "ar", and the default for any
 * other code, including null.
 */
package com.ali.babasecurity.privacyknight.packages;

public final class LocaleSelector
{
    private final int defaultValue;
    private final String name;
    public final int priority;
    /** The app's kind, 1 to 6 (PackageContainer's type labels). */
    public int category;
    private final int russianValue, arabicValue, indonesianValue;

    /**
     * Argument order is default, Arabic, Indonesian, Russian, which differs from the field order.
     */
    public LocaleSelector(String name, int priority, int defaultValue, int arabicValue, int indonesianValue, int russianValue)
    {
        this.name = name;
        this.priority = priority;
        this.defaultValue = defaultValue;
        this.russianValue = russianValue;
        this.arabicValue = arabicValue;
        this.indonesianValue = indonesianValue;
    }

    public final int getCount(String language)
    {
        int value = defaultValue;
        if("ru".equals(language))
            value = russianValue;
        else
        if("in".equals(language))
            value = indonesianValue;
        else
        if("ar".equals(language))
            value = arabicValue;
        return value;
    }
}
