package com.renranor.ivy.ui;

import com.renranor.ivy.model.ConfigParam;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * A {@link ResourceBundle} that extends a parent bundle by extracting
 * tooltip and label strings from {@link ConfigParam} annotations in a given class. It does this by reflection.
 */
public class AnnotationResourceBundle
    extends ResourceBundle
{
    /**
     * A suffix to append to a field name to find a tool tip string.
     */
    public static final String DOC_SUFFIX = "-tooltip";

    /**
     * A suffix to append to a field name to find a label string.
     */
    public static final String LABEL_SUFFIX = "-label";

    private final Class<?> annotatedType;

    /**
     * Constructor.
     *
     * @param parent
     *      the parent bundle.
     * @param configContainer
     *      a class to extract {@link ConfigParam} annotations from. Its declared fields
     *      are matched against the requested key.
     */
    public AnnotationResourceBundle(ResourceBundle parent, Class<?> configContainer)
    {
        setParent(parent);
        annotatedType = configContainer;
    }

    @Override protected Object handleGetObject(String key)
    {
        String value = null;
        if (key.endsWith(DOC_SUFFIX)) {
            // replace removes every copy of the suffix, not just the last; "a-tooltip-tooltip"
            // looks up field "a".
            value = extractFieldDocs(key.replace(DOC_SUFFIX, ""));
            if (value != null) {
                // Long docs are wrapped at 60 columns for tooltips.
                value = WordUtils.wrap(value, 60);
            }
        }
        else if (key.endsWith(LABEL_SUFFIX)) {
            // Labels come from the key alone and need no matching field. "maxGapLength-label"
            // becomes "Max Gap Length:"; a class name before the field, as FXForm asks first, is
            // left out.
            String fieldName = key.replace(LABEL_SUFFIX, "");
            fieldName = fieldName.substring(fieldName.lastIndexOf('-') + 1);
            String tokens[] = StringUtils.splitByCharacterTypeCamelCase(fieldName);
            value = WordUtils.capitalize(StringUtils.join(tokens, " ")) + ":";
        }
        return value;
    }

    /**
     * Only fields declared directly on the class are searched, not inherited ones. A field without
     * the annotation gives null.
     */
    private String extractFieldDocs(String field)
    {
        Field fieldObj;
        try {
            fieldObj = annotatedType.getDeclaredField(field);
        } catch (Exception e) {
            // field not found, nothing to do here
            return null;
        }

        ConfigParam annot = fieldObj.getAnnotation(ConfigParam.class);
        return (annot != null) ? annot.doc() : null;
    }

    /**
     * Lists only the parent's keys; keys derived here are not included.
     */
    @Override public Enumeration<String> getKeys()
    {
        return parent.getKeys();
    }
}
