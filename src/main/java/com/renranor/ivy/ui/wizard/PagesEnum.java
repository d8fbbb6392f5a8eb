/*
 * Defines the wizard's pages in order. Each constant names the controller class whose view forms
 * that page and supplies the condition, as a BooleanExpression over the AppContext, that must hold
 * before the user may move on. Declaration order is the navigation order, since next and prev step
 * by ordinal. initializePages loads one view per constant into an EnumMap keyed the same way.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.ControllerResourceLoader;
import com.renranor.ivy.ui.FtpChooserController;
import com.renranor.ivy.ui.ImageLoadController;
import com.renranor.ivy.ui.OoopsDisplayer;
import com.renranor.ivy.ui.UploadSocialController;

import java.io.IOException;
import java.util.EnumMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public enum PagesEnum {
    LOAD(LoadController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            return context.selectedAudioFileProperty().isNotNull();
        }
    },

    ANALYZE(AudioAnalyzeController.class) {
        // Recomputed whenever the endpoint or the segment list property changes; it requires a
        // non-empty segment list and a non-null endpoint.
        @Override public BooleanExpression stepCompleteExpression(final AppContext ctx) {
            return new BooleanBinding() {
                { bind(ctx.startEndpointProperty(), ctx.audioSegmentsProperty()); }

                @Override protected boolean computeValue() {
                    ObservableList<?> segments = ctx.getAudioSegments();
                    Duration start = ctx.getStartEndPoint();
                    Duration end = ctx.getStartEndPoint();
                    
                    return segments != null && segments.size() > 0 && start != null && end != null && start.lessThanOrEqualTo(end);
                }
            };
        }
    },

    EXPORT(ExportAudioController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            return context.outputFileProperty().isNotNull();
        }
    },

    METADATA(MetadataFormController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            // Needs both the exported flag and EXPORT's own condition, an output file, so the
            // metadata page cannot be passed before an export has produced a file.
            return context.exportedProperty().and(EXPORT.stepCompleteExpression(context));
        }
    },
    
    UPLOAD(UploadSocialController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            return context.selectedAudioFileProperty().isNotNull();
        }
    },
    
    IMAGE(ImageLoadController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            return context.selectedImageProperty().isNotNull();
        }
    },
    
    FTP(FtpChooserController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            return context.FTPConfiguredProperty();
        }
    },
    
    FINISH(CompletionController.class) {
        @Override public BooleanExpression stepCompleteExpression(AppContext context) {
            // A constant false keeps Next disabled on the last page, so the button never moves
            // past FINISH.
            return new SimpleBooleanProperty(false);
        }
    };


    // -- Data ------------------------------------------------------------------------------------

    private final Class<? extends AbstractController> ctrlType;


    PagesEnum(final Class<? extends AbstractController> ctrlType) {
        this.ctrlType = ctrlType;
    }
    // -- Utilities -------------------------------------------------------------------------------

    public static EnumMap<PagesEnum, Pane> initializePages() throws Exception {
        // Loads every page in declaration order. Any exception other than the IOException handled
        // per page is logged and rethrown, so the caller gets no map.
        final PagesEnum [] values = PagesEnum.values();
        final EnumMap<PagesEnum, Pane> result = new EnumMap<>(PagesEnum.class);

        try {
            for(PagesEnum p : values) {
                result.put(p, p.initializePage());
            }
        }
        catch(Exception e) {
            LogContext.severe(e, "Error generating wizard page controllers");
            
            throw e;
        }

        return result;
    }

    /**
     * A view that fails with IOException becomes an error display pane, so the map still has an
     * entry for that page and navigation can continue.
     */
    private Pane initializePage() {
        ControllerResourceLoader resourceLoader = new ControllerResourceLoader(ctrlType);
        
        try { 
            return resourceLoader.loadView();
        }
        catch(IOException e) {
            return new OoopsDisplayer(e);
        }
    }
    
    /** Indicates whether the user is allowed to progress past this step */
    public BooleanExpression stepCompleteExpression(AppContext context) {
        // Used by any constant that does not override it: such a step never blocks progress.
        return new SimpleBooleanProperty(true);
    }
    
    /**
     * Returns the following constant, or null on the last one. For example, LOAD (ordinal 0) gives
     * ANALYZE, and FINISH (ordinal 7, the last of eight) gives null.
     */
    public PagesEnum next() {  
        PagesEnum rv = null;
        PagesEnum[] vals = PagesEnum.values();
        
        if(ordinal() < vals.length - 1) {
            rv = vals[ordinal() + 1];
        }
        
        return rv;
    }
    
    public PagesEnum prev() {
        PagesEnum rv = null;
        
        // Null on the first constant, LOAD.
        if(ordinal() > 0) {
            rv = PagesEnum.values()[ordinal() - 1];
        }
        
        return rv;
    }
    
    public boolean hasNext() {
        return next() != null;
    }
    
    public boolean hasPrev() {
        return prev() != null;
    }
    
}
