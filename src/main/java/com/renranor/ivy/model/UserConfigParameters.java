/*
 * Holds the user-editable settings as JavaFX properties and acts as an observable value of itself,
 * which reports a change when the block size, fade length or preview length changes. Construction
 * replaces the default file-name format and fade length with stored values when they exist. Fields
 * tagged with ConfigParam carry a parameter name and, optionally, a target processor; apply copies
 * those values into a Sphinx ConfigurationManager's property sheets and then notifies each
 * processor it touched. toXML serializes the instance through JAXB, and an adapter turns the block
 * size into text but cannot read it back.
 */
package com.renranor.ivy.model;

import com.renranor.ivy.audio.ConversionCapableAudioInput;
import com.renranor.ivy.util.PropertiesUtil;
import com.dooapp.fxform.annotation.NonVisual;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.DataBlocker;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.NumberExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValueBase;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * This class is the property-wrapped configuration parameters that the user
 * can set via the configuration user interface.
 *
 */
@XmlRootElement(name="UserConfigParameters")
@XmlAccessorType(XmlAccessType.NONE)
public class UserConfigParameters extends ObservableValueBase<UserConfigParameters> {
    @NonVisual
    @ConfigParam(processor=ConversionCapableAudioInput.class, name="preConvertNonWav", doc="The property determining if on-disk preconversion of non-WAVE files should be performed.")
    private final BooleanProperty preConvertNonWav = new SimpleBooleanProperty(true);

    @NonVisual
    @ConfigParam(processor=DataBlocker.class, name="blockSizeMs", doc="The property for the block size of generated data-blocks in milliseconds.")
    @XmlJavaTypeAdapter(VADAdapter.class)
    private final DoubleProperty blockSizeMs = new SimpleDoubleProperty(50);

    @NonVisual
    @ConfigParam(name="previewLength", doc="The number of seconds to play when previewing the audio when adjusting the start and end markers.")
    protected final DoubleProperty previewLength = new SimpleDoubleProperty(4);
    
    @ConfigParam(name="fadeInOutLength", doc = "The number of seconds to fade in the beginning of the audio, and fade out and the end.")
    protected final DoubleProperty fadeLength = new SimpleDoubleProperty(2);

    @ConfigParam(name="fileNameFormat", doc="Format to use for the default file name when saving the selected speech.  %d = current date.  %n = original file name.")
    protected final StringProperty fileNameFormat = new SimpleStringProperty("%d-%n");

    /**
     * Declared after the three properties it binds because field initializers run in declaration
     * order and the binding's constructor reads them. Moved above them, it would pass nulls to
     * bind.
     */
    private ObjectBinding<UserConfigParameters> bindlistener = new VADParametersBinding();
    
    public UserConfigParameters() {
        bindlistener.addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable observable) {
                // An ObjectBinding reports invalidation only when it goes from valid to invalid,
                // so the get() below makes it valid again. Without it, every change after the
                // first would go unreported.
                fireValueChangedEvent();
                //hack: without this, invalidation events are lost
                bindlistener.get();
            }

        });
        
        //Read the non-configurables from disk if possible
       
        final String format = PropertiesUtil.read(PropertiesUtil.FORMAT_KEY);
        // Null means nothing is stored, so the default pattern "%d-%n" stays.
        if (format != null)
            fileNameFormat.set(format);
        
        final String fade = PropertiesUtil.read(PropertiesUtil.FADE_KEY);
        // A stored fade that is not a number makes parseDouble throw NumberFormatException out of
        // the constructor.
        if(fade!= null)
            fadeLength.set(Double.parseDouble(fade));
    }

    public String toXML() {
        final StringWriter writer = new StringWriter();
        // With accessor type NONE, only members that carry JAXB annotations are written.
        JAXB.marshal(this, writer);
        return writer.toString();
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public UserConfigParameters getValue() {
        // Returning the instance itself means listeners receive the whole parameter object on each
        // change.
        return this;
    }
    
    /**
     * Gets the block size in milliseconds.
     */
    public DoubleProperty getBlockSizeMs() {
        return blockSizeMs;
    }
    
    /**
     * Gets the flag indicating if on-disk preconversion of non-wave files
     * should be performed.
     */
    public BooleanProperty getPreConvertNonWav() {
        return preConvertNonWav;
    }

    public DoubleProperty getPreviewLength() {
        return previewLength;
    }

    public DoubleProperty getFadeLength() {
        return fadeLength;
    }
    
    public StringProperty getFileNameFormat() {
        return fileNameFormat;
    }
    
    public void apply(ConfigurationManager cm) throws Exception {
        // Only fields declared directly in the runtime class are scanned. d.get can read the
        // private ones without setAccessible because the class doing the reflection is this same
        // class.
        final Field[] declaredFields = this.getClass().getDeclaredFields();
        // A set, so a processor fed by several fields gets one newProperties call; two fields that
        // target DataBlocker would still produce a single call.
        final Set<BaseDataProcessor> dirtySet = new HashSet<>();
        
        for (Field d : declaredFields){
            final ConfigParam annotation = d.getAnnotation(ConfigParam.class);
            
            if (annotation == null)
                continue;
            
            final Class<? extends BaseDataProcessor> processorClass = annotation.processor();
            if (processorClass.equals(BaseDataProcessor.class))
                continue; //Parameter not associated with a data processor
            
            // lookup gives null when the manager holds no component of that class, and the field
            // is then skipped.
            final BaseDataProcessor stage = (BaseDataProcessor)cm.lookup(processorClass);
            if (stage != null) {
                dirtySet.add(stage);
                final PropertySheet sheet = cm.getPropertySheet(stage.getName());
                
                // Each test asks whether the declared field type is a supertype of the property
                // class. blockSizeMs, declared DoubleProperty, fails the Integer test and takes
                // the double branch. A StringProperty field matches no branch and is written
                // nowhere, though its stage is still marked dirty.
                final Class<?> fieldType = d.getType();
                
                //Now figure out which setter to use.
                if (fieldType.isAssignableFrom(IntegerProperty.class)) {
                    IntegerProperty value = (IntegerProperty) d.get(this);
                    sheet.setInt(annotation.name(), value.get());
                } else if (fieldType.isAssignableFrom(DoubleProperty.class)) {
                    DoubleProperty value = (DoubleProperty) d.get(this);
                    sheet.setDouble(annotation.name(), value.get());
                } else if (fieldType.isAssignableFrom(BooleanProperty.class)) {
                    BooleanProperty value = (BooleanProperty) d.get(this);
                    sheet.setBoolean(annotation.name(), value.get());
                }
            }
        }
        
        //Notify the affected processors that new properties have been set.
        for (BaseDataProcessor f : dirtySet) {
            // Runs only after every sheet is set, so each processor reads its complete new
            // configuration once. Exceptions from newProperties propagate out of apply.
            f.newProperties(cm.getPropertySheet(f.getName()));
        }
    }

    
    /**
     * Turns the block size into text, so 50 becomes "50.0". Unmarshalling always throws, so XML
     * holding this value cannot be read back.
     */
    private static class VADAdapter extends XmlAdapter<String,NumberExpression> {

        @Override
        public NumberExpression unmarshal(String v) throws Exception {
            throw new UnsupportedOperationException("Unmarshalling currently not supported");
        }

        @Override
        public String marshal(NumberExpression v) throws Exception {
            return String.valueOf(v.getValue());
        }
    }
    
    /**
     * Its value is always the outer instance. It only merges invalidations of the three bound
     * properties into one source that the constructor's listener watches. preConvertNonWav and
     * fileNameFormat are not bound, so changing them fires no event.
     */
    private class VADParametersBinding extends ObjectBinding<UserConfigParameters> {
        public VADParametersBinding() {
            //Add all listeners that it should depend on.
            bind(blockSizeMs,fadeLength,previewLength);
        }
        
        @Override
        protected UserConfigParameters computeValue() {
            return UserConfigParameters.this;
        }
    }
}
