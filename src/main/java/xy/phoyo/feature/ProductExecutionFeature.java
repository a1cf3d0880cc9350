/*
 * Runs one product session as a chain of steps: the user picks a format (a category first expands
 * into its own list), the format runs as a sub-feature, optional post-processing effects follow,
 * then a media is picked, paid for and executed. getOrder reads the payment configuration on each
 * call and decides whether media selection and payment come before or after the format execution.
 * Each step is built lazily: selection handlers write selectedFormat or selectedMedia, and the
 * Accessor passed alongside reads that field afterwards to pick the next step. The step builders
 * hand sub-features to the window's feature engine with these accessors. cleanUp consumes credit
 * and clears the shared selection fields when a session ends normally.
 */
package xy.phoyo.feature;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Analytics;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.format.AbstractFormat;
import xy.phoyo.feature.format.AbstractFormatCategory;
import xy.phoyo.feature.media.AbstractMedia;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.screen.PaymentScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.screen.SelectionScreen.IPossibility;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;

public class ProductExecutionFeature extends AbstractFeature {

    /**
     * The constant names spell out the sequence of stages; getOrder chooses one, and the step
     * builders branch on it to pick what follows each stage.
     */
    private enum Order {
        formatSelection_formatExecution_mediaSelection_payment_mediaExecution,
        formatSelection_mediaSelection_payment_formatExecution_mediaExecution;
    }

    /**
     * Pseudo-format added to the format list so online administration can be offered as a choice.
     * The selection screen uses only its title, icon and description, and every other member
     * throws. getOnceFormatSelectedStep matches it by identity and diverts to
     * AdministrationFeature before it could ever be executed.
     */
    private final AbstractFormat ONLINE_ADMINISTRATION_FAKE_FORMAT = new AbstractFormat(this) {
        @Override
        protected IShootingResult adaptShootingResultForPreview(IShootingResult shootingResult) {
            throw new UnexpectedError();
        }

        @Override
        public AbstractFilter getLiveViewFilter() {
            throw new UnexpectedError();
        }

        @Override
        public String getDirectionsAudioFilePath() {
            throw new UnexpectedError();
        }

        @Override
        public String getDirectionsImageFilePath() {
            throw new UnexpectedError();
        }

        @Override
        public AbstractStep getFirstStep() {
            throw new UnexpectedError();
        }

        @Override
        public String getPageOrientation() {
            throw new UnexpectedError();
        }

        @Override
        public String getTitle() {
            return T.to("Administration");
        }

        @Override
        public Image getIconImage() {
            return ImageCache.PHOYO_INSTANCE.get(TheConstants.administrationImageFilePath);
        }

        @Override
        public String getDescription() {
            return T.to("Access the online administration");
        }

        @Override
        public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
            throw new UnexpectedError();
        }

        @Override
        public BufferedImage getSampleFormattedPicture() {
            throw new UnexpectedError();
        }
    };
    /**
     * Pseudo-format added to the end of an expanded category list; choosing it sends
     * getOnceFormatSelectedStep back to the top-level format selection. Like the administration
     * entry, it supports only what the selection screen displays.
     */
    private final AbstractFormat SELECTION_RETURN_FAKE_FORMAT = new AbstractFormat(this) {
        @Override
        protected IShootingResult adaptShootingResultForPreview(IShootingResult shootingResult) {
            throw new UnexpectedError();
        }

        @Override
        public AbstractFilter getLiveViewFilter() {
            throw new UnexpectedError();
        }

        @Override
        public String getDirectionsAudioFilePath() {
            throw new UnexpectedError();
        }

        @Override
        public String getDirectionsImageFilePath() {
            throw new UnexpectedError();
        }

        @Override
        public AbstractStep getFirstStep() {
            throw new UnexpectedError();
        }

        @Override
        public String getPageOrientation() {
            throw new UnexpectedError();
        }

        @Override
        public String getTitle() {
            return T.to("Back");
        }

        @Override
        public Image getIconImage() {
            return ImageCache.PHOYO_INSTANCE.get(TheConstants.returnImageFilePath);
        }

        @Override
        public String getDescription() {
            return T.to("Return to the previous screen");
        }

        @Override
        public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
            throw new UnexpectedError();
        }

        @Override
        public BufferedImage getSampleFormattedPicture() {
            throw new UnexpectedError();
        }
    };
    /**
     * Builds a generic step that shows the options on the SelectionScreen. getNext first passes
     * the chosen option to selectionHandler and only then calls nextStepAccessor. That order
     * matters, because the accessors used here read the field the handler has just written.
     * formattedPriceAccessor may be null, which leaves subtitles empty, and defaultOption may be
     * null, which selects the first entry.
     */
    private <O extends AbstractBusinessFeature> AbstractStep getSelectionStep(
            List<O> options,
            String title,
            Sound speech,
            Listener<O> selectionHandler,
            Accessor<AbstractStep> nextStepAccessor,
            Mapper<O, String> formattedPriceAccessor,
            O defaultOption) {
        return new AbstractStep() {
            @Override
            public void setUp(ExecutionWindow w) {
                SelectionScreen screen = this.<SelectionScreen>getScreen(w);
                screen.setScreenTitle(title);
                // The screen can be interrupted unless this feature itself owns the idle state, in
                // which case there is nothing to go back to.
                screen.setScreenInterruptible(!ProductExecutionFeature.this.isInChargeOfIdleState());
                screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(
                        speech,
                        SoundCache.PHOYO_INSTANCE.get(TheConstants.selectionValidationSpeechFilePath)));
                List<IPossibility> possibilities = new ArrayList<IPossibility>();

                // Stays 0 when defaultOption is null or not in the list. The match is by identity,
                // so an equal but distinct object is not found. Example: options [A, B, C] with
                // default C gives index 2.
                int defaultOptionIndex = 0;
                for (int i = 0; i < options.size(); i++) {
                    O option = options.get(i);
                    if (option == defaultOption) {
                        defaultOptionIndex = i;
                    }
                    // Each anonymous possibility captures its own option and reads title, icon and
                    // description from it when the screen asks, not when the step is built.
                    possibilities.add(new IPossibility() {
                        @Override
                        public String getTitle() {
                            return option.getTitle();
                        }

                        @Override
                        public String getSubTitle() {
                            // Format lists pass a null mapper, so format entries have no subtitle;
                            // media lists pass the price formatter.
                            if (formattedPriceAccessor == null) {
                                return null;
                            }
                            return formattedPriceAccessor.get(option);
                        }

                        @Override
                        public Object getResult() {
                            return option;
                        }

                        @Override
                        public Image getImage() {
                            return option.getIconImage();
                        }

                        @Override
                        public String getDescription() {
                            String result = option.getDescription();
                            // Options without a description show a generic prompt instead of an
                            // empty text.
                            if (result == null) {
                                return T.to("Select an item");
                            }
                            return result;
                        }
                    });
                }

                screen.setScreenPossibilities(possibilities, defaultOptionIndex);
                screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1);
            }

            @Override
            public SelectionScreen getScreen(ExecutionWindow w) {
                SelectionScreen screen = w.getScreen(SelectionScreen.class);
                return screen;
            }

            @Override
            public AbstractStep getNext(ExecutionWindow w) {
                // The cast holds because getResult of every possibility built in setUp returns its
                // option of type O.
                selectionHandler.handle((O) getScreen(w).getScreenChoice().getResult());
                return nextStepAccessor.get();
            }
        };
    }

    /**
     * Decides what follows a format choice by inspecting selectedFormat. The administration entry
     * runs AdministrationFeature and then returns to format selection, and the back entry returns
     * to format selection directly. A category is expanded into its own selection. A real format
     * continues with media selection (pay-before order) or with format execution (pay-after
     * order).
     */
    private AbstractStep getOnceFormatSelectedStep() {
        if (selectedFormat == ONLINE_ADMINISTRATION_FAKE_FORMAT) {
            AbstractFeature parentFeature = this;
            AbstractFeature subFeature = new AdministrationFeature(this);
            Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
                @Override
                public AbstractStep get() {
                    return getFormatSelectionStep();
                }
            };
            Accessor<AbstractStep> resumingStepOverrideAccessor = null;
            Accessor<AbstractStep> idleStepOverrideAccessor = null;
            return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
        } else if (selectedFormat == SELECTION_RETURN_FAKE_FORMAT) {
            return getFormatSelectionStep();
        } else if (selectedFormat instanceof AbstractFormatCategory) {
            AbstractFormatCategory category = (AbstractFormatCategory) selectedFormat;
            List<AbstractFormat> formats = new ArrayList<AbstractFormat>();
            formats.addAll(category.getFormats());
            // An empty category is an error. A category holding exactly one format selects it and
            // re-dispatches, so no one-entry screen is shown. Example: a category with just [X]
            // sets selectedFormat to X, and the recursive call routes X like any top-level format.
            // The recursion also handles a category nested in a category.
            if (formats.size() == 0) {
                throw new StandardError(MessageFormat.format(T.t("{0} category is empty"), category.getTitle()));
            } else if (formats.size() == 1) {
                selectedFormat = formats.get(0);
                return getOnceFormatSelectedStep();
            }
            // The back entry is added to the copy made above, so the category's own list is left
            // unchanged.
            formats.add(SELECTION_RETURN_FAKE_FORMAT);

            {
                String selectionTitle = null;

                Sound speech = SoundCache.PHOYO_INSTANCE.get(TheConstants.formatSelectionSpeechFilePath);

                Listener<AbstractFormat> selectionHandler = new Listener<AbstractFormat>() {
                    @Override
                    public void handle(AbstractFormat selected) {
                        selectedFormat = selected;
                    }
                };
                // Re-entering getOnceFormatSelectedStep after the choice lets a further category
                // or the back entry be dispatched the same way.
                Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
                    @Override
                    public AbstractStep get() {
                        return getOnceFormatSelectedStep();
                    }
                };
                return getSelectionStep(
                        formats,
                        selectionTitle,
                        speech,
                        selectionHandler,
                        nextStepAccessor, null, null);
            }
        } else if (getOrder() == Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution) {
            return getMediaSelectionStep();
        } else if (getOrder() == Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution) {
            return getFormatExecutionStep();
        } else {
            throw new UnexpectedError();
        }
    }
    /**
     * Payment step. Its screen lists the title and price of both the format and the media, and
     * charges their sum, read at display time. Example: format 3 and media 2 give a price of 5.
     * getNext ignores its window argument and continues according to the order.
     * getOnceMediaSelectedStep relies on this to skip payment.
     */
    AbstractStep PAYMENT = new AbstractStep() {
        @Override
        public PaymentScreen getScreen(ExecutionWindow w) {
            PaymentScreen screen = w.<PaymentScreen>getScreen(PaymentScreen.class);
            // The leading and trailing lines of a single space pad the message vertically on the
            // screen.
            screen.setScreenMessage(MessageFormat.format(
                    " \n" + T.to("Style: {0} ({1} {2})\nFormat: {3} ({4} {5})") + "\n ",
                    selectedFormat.getTitle(), selectedFormat.getPrice(), TheConfiguration.PaymentConfiguration.priceUnit,
                    selectedMedia.getTitle(), selectedMedia.getPrice(), TheConfiguration.PaymentConfiguration.priceUnit
            ));
            screen.setScreenPrice(getSelectedFormat().getPrice() + getSelectedMedia().getPrice());
            return screen;
        }

        @Override
        public AbstractStep getNext(ExecutionWindow w) {
            if (getOrder() == Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution) {
                return getFormatExecutionStep();
            } else if (getOrder() == Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution) {
                return getMediaExecutionStep();
            } else {
                throw new UnexpectedError();
            }
        }
    };
    /**
     * Placeholder instance created with a null window. The static block gives it a format and a
     * media whose results and sample are the not-found image. Starting either of them throws a
     * StandardError carrying its title. The block runs after NULL exists, so the private fields
     * are written directly.
     */
    public static ProductExecutionFeature NULL = new ProductExecutionFeature(null);
    static {
        NULL.selectedFormat = new AbstractFormat(NULL) {
            @Override
            protected IShootingResult adaptShootingResultForPreview(
                    IShootingResult shootingResult) {
                throw new UnexpectedError();
            }

            @Override
            public AbstractFilter getLiveViewFilter() {
                throw new UnexpectedError();
            }

            @Override
            public String getDirectionsAudioFilePath() {
                throw new UnexpectedError();
            }

            @Override
            public String getDirectionsImageFilePath() {
                throw new UnexpectedError();
            }

            @Override
            public AbstractStep getFirstStep() {
                throw new StandardError(getTitle());
            }

            @Override
            public String getPageOrientation() {
                return "Landscape";
            }

            @Override
            public String getTitle() {
                return "<No selected format>";
            }

            @Override
            public Image getIconImage() {
                return TheConstants.notFoundImage;
            }

            @Override
            public String getDescription() {
                return "No selected format";
            }

            @Override
            public IShootingResult apply(
                    IShootingResult result,
                    AbstractFilter postProcessingEffect,
                    boolean preview) {
                // Ignores the input and the effect and always yields the not-found image as a
                // photo result.
                return new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.notFoundImage));
            }

            @Override
            public IShootingResult getResult(boolean preview) {
                return new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.notFoundImage));
            }

            @Override
            public BufferedImage getSampleFormattedPicture() {
                return ImageUtils.getBufferedImage(TheConstants.notFoundImage);
            }
        };
        NULL.selectedMedia = new AbstractMedia(NULL) {
            @Override
            public AbstractStep getFirstStep() {
                throw new StandardError(getTitle());
            }

            @Override
            public String getTitle() {
                return "<No selected media>";
            }

            @Override
            public Image getIconImage() {
                return TheConstants.notFoundImage;
            }

            @Override
            public String getDescription() {
                return getTitle();
            }
        };
    }

    public ProductExecutionFeature(ExecutionWindow executionWindow) {
        super(executionWindow);
    }
    /**
     * Set by the selection handlers or by auto-selection when only one choice exists. Read by the
     * payment, price and execution steps, and cleared in executionCompleted.
     */
    private AbstractFormat selectedFormat;
    private AbstractMedia selectedMedia;
    /**
     * Only stored and exposed here; executionCompleted resets it so each session starts as not
     * free.
     */
    private boolean currentSessionFree = false;

    public boolean isCurrentSessionFree() {
        return currentSessionFree;
    }

    public void setCurrentSessionFree(boolean currentSessionFree) {
        this.currentSessionFree = currentSessionFree;
    }

    public AbstractFilter getPostProcessingEffect() {
        return postProcessingEffect;
    }

    public void setPostProcessingEffect(AbstractFilter postProcessingEffect) {
        this.postProcessingEffect = postProcessingEffect;
    }
    /**
     * Exposed through the accessors above for other code to set; included in the completion
     * analytics and cleared at the end of each session.
     */
    private AbstractFilter postProcessingEffect;

    /**
     * Completion is recorded, and credit consumed, only when the session neither timed out nor
     * ended in error.
     */
    @Override
    protected void cleanUp() {
        if (!isTimedOut() && !isInError()) {
            executionCompleted();
        }
    }

    /**
     * Starts from the payment step. When payment is disabled or the credit already covers the
     * price, it asks PAYMENT for its next step instead, which resolves the stage that follows
     * payment right away. If the media needs preconfiguration, that sub-feature runs first. It is
     * then followed by the step computed here, which is fixed in advance through
     * Accessor.returning.
     */
    private AbstractStep getOnceMediaSelectedStep() {

        AbstractStep result = PAYMENT;
        if (!TheConfiguration.PaymentConfiguration.enabled || isPaymentDone()) {
            result = result.getNext(getExecutionWindow());
        }


        AbstractFeature mediaPreconfigurationFeature = selectedMedia.getPreconfigurationFeature();
        if (mediaPreconfigurationFeature != null) {
            AbstractFeature parentFeature = this;
            AbstractFeature subFeature = mediaPreconfigurationFeature;
            Accessor<AbstractStep> nextStepAccessor = Accessor.returning(result);
            Accessor<AbstractStep> resumingStepOverrideAccessor = null;
            Accessor<AbstractStep> idleStepOverrideAccessor = null;
            result = getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
        }

        return result;
    }

    /**
     * Uses >=, so credit exactly equal to the price counts as paid. Example: credit 5 against
     * format 3 plus media 2 skips payment, while credit 4 does not.
     */
    private boolean isPaymentDone() {
        if (getExecutionWindow().getCurrentCredit() >= selectedFormat.getPrice() + selectedMedia.getPrice()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tracks the session, consumes credit and reports the amount, then clears the selection. The
     * reset must come after consumeCredit, which reads both selected prices.
     */
    private void executionCompleted() {
        Analytics.track("Session Completed", "camera=" + TheConfiguration.CameraConfiguration.deviceFullName, "format=" + selectedFormat, "media=" + selectedMedia, "effect=" + postProcessingEffect);

        double consumedCredit = consumeCredit();

        Analytics.sessionRealized(consumedCredit);

        this.selectedFormat = null;
        this.selectedMedia = null;
        this.postProcessingEffect = null;
        this.currentSessionFree = false;
    }

    @Override
    protected AbstractStep defaultOnResume(AbstractStep abstractStep, ExecutionWindow w) {
        return abstractStep;
    }

    /**
     * When idle state is disabled, whichever feature owns the first step takes charge of the idle
     * state. If only one format was available, format selection has already been skipped, so that
     * owner may be a sub-feature rather than this feature.
     */
    @Override
    public AbstractStep getFirstStep() {

        AbstractStep result = getFormatSelectionStep();

        if (!TheConfiguration.ScreensConfiguration.idleStateEnabled) {
            result.getFeature().setInChargeOfIdleState(true);
        }
        return result;
    }

    /**
     * Runs the selected format as a sub-feature. Afterwards the effects selection is offered only
     * if the format supports post-processing and effects are enabled; otherwise the effects step
     * is skipped by asking it for its next step. On resume, the pay-before order restarts format
     * execution, since media and payment are already settled, while the pay-after order goes back
     * to format selection.
     */
    private AbstractStep getFormatExecutionStep() {

        AbstractFeature parentFeature = this;
        AbstractFeature subFeature = selectedFormat;
        Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                if (selectedFormat.isCompatibleWithPostImageProcessing() && TheConfiguration.ImageProcessingConfiguration.postProcessingEffectsEnabled) {
                    return getEffectsSelectionStep();
                } else {
                    return getEffectsSelectionStep().getNext(getExecutionWindow());
                }
            }
        };
        Accessor<AbstractStep> resumingStepOverrideAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                if (getOrder() == Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution) {
                    return getFormatExecutionStep();
                } else if (getOrder() == Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution) {
                    return getFormatSelectionStep();
                } else {
                    throw new UnexpectedError();
                }
            }
        };
        Accessor<AbstractStep> idleStepOverrideAccessor = null;
        return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
    }

    /**
     * Runs PostImageProcessing as a sub-feature. In the pay-before order the media is already
     * chosen and paid, so media execution follows. In the pay-after order, media selection
     * follows.
     */
    private AbstractStep getEffectsSelectionStep() {
        AbstractFeature parentFeature = this;
        AbstractFeature subFeature = new PostImageProcessing(this);
        Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                if (getOrder() == Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution) {
                    return getMediaExecutionStep();
                } else if (getOrder() == Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution) {
                    return getMediaSelectionStep();
                } else {
                    throw new UnexpectedError();
                }
            }
        };
        Accessor<AbstractStep> resumingStepOverrideAccessor = null;
        Accessor<AbstractStep> idleStepOverrideAccessor = null;
        return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
    }

    /**
     * With payment disabled, the format-first order is used, and getOnceMediaSelectedStep skips
     * the payment stage. With payment enabled, the chronology value must be exactly
     * "AfterShooting" or "BeforeShooting" (case-sensitive), or every call throws. Because the
     * value is read on each call, a configuration change during a session changes later routing.
     */
    private static Order getOrder() {
        if (TheConfiguration.PaymentConfiguration.enabled) {
            if (("AfterShooting").equals(TheConfiguration.PaymentConfiguration.paymentChronologyBeforeShootingOrAfterShooting)) {
                return Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution;
            } else if (("BeforeShooting").equals(TheConfiguration.PaymentConfiguration.paymentChronologyBeforeShootingOrAfterShooting)) {
                return Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution;
            } else {
                throw new UnexpectedError("Invalid payment chronology value '" + TheConfiguration.PaymentConfiguration.paymentChronologyBeforeShootingOrAfterShooting + "'");
            }
        } else {
            return Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution;
        }
    }

    /**
     * Runs the selected media as a sub-feature, with null supplied as the step after it. On
     * resume, the pay-before order repeats media execution, while the pay-after order returns to
     * media selection.
     */
    private AbstractStep getMediaExecutionStep() {
        AbstractFeature parentFeature = this;
        AbstractFeature subFeature = selectedMedia;
        Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                return getExecutionEndStep();
            }
        };
        Accessor<AbstractStep> resumingStepOverrideAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                if (getOrder() == Order.formatSelection_mediaSelection_payment_formatExecution_mediaExecution) {
                    return getMediaExecutionStep();
                } else if (getOrder() == Order.formatSelection_formatExecution_mediaSelection_payment_mediaExecution) {
                    return getMediaSelectionStep();
                } else {
                    throw new UnexpectedError();
                }
            }
        };
        Accessor<AbstractStep> idleStepOverrideAccessor = null;
        return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
    }

    private AbstractStep getExecutionEndStep() {
        return null;
    }

    /**
     * Never takes more than the available credit, so credit cannot go negative. Example: price 5
     * with credit 3 consumes 3 and leaves 0; with credit 8 it consumes 5 and leaves 3. The
     * consumed amount is what executionCompleted reports.
     */
    private double consumeCredit() {
        ExecutionWindow w = getExecutionWindow();
        double price = selectedFormat.getPrice() + selectedMedia.getPrice();
        double consumedCredit = Math.min(price, w.getCurrentCredit());
        w.setCurrentCredit(w.getCurrentCredit() - consumedCredit);
        return consumedCredit;
    }

    /**
     * Lists enabled formats. If none are enabled, the error names every format that could be
     * enabled, read with the false flag. The administration entry is added only after that check,
     * so it alone never counts as an available style.
     */
    private AbstractStep getFormatSelectionStep() {

        List<AbstractFormat> options = AbstractFormat.getAvaliableFormats(true, this);
        if (options.size() == 0) {
            List<String> expectedFormatNames = new ArrayList<String>();
            List<AbstractFormat> expectedFormats = AbstractFormat.getAvaliableFormats(false, this);
            for (AbstractFormat format : expectedFormats) {
                expectedFormatNames.add(format.getTitle());
            }
            throw new StandardError(MessageFormat.format(T.t("No photograph style available.\nEnable at least 1 of the following features:\n{0}"), TextUtils.stringJoin(expectedFormatNames, ", ")));
        }

        if (TheConfiguration.AdministrationConfiguration.onlineAdministrationEnabled) {
            options.add(ONLINE_ADMINISTRATION_FAKE_FORMAT);
        }


        String selectionTitle = null;
        Sound speech = SoundCache.PHOYO_INSTANCE.join(
                SoundCache.PHOYO_INSTANCE.get(TheConstants.welcomeSpeechFilePath),
                SoundCache.PHOYO_INSTANCE.get(TheConstants.formatSelectionSpeechFilePath));
        Listener<AbstractFormat> selectionHandler = new Listener<AbstractFormat>() {
            @Override
            public void handle(AbstractFormat selected) {
                selectedFormat = selected;
            }
        };
        Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                return getOnceFormatSelectedStep();
            }
        };

        // The screen step is built even when it may be replaced just below.
        AbstractStep step = getSelectionStep(
                options,
                selectionTitle,
                speech,
                selectionHandler,
                nextStepAccessor, null, null);

        // Exactly one option, with the administration entry counted, skips the screen. Example:
        // one format and administration disabled auto-selects that format; one format plus
        // administration shows the screen with two entries.
        if (options.size() == 1) {
            selectedFormat = options.get(0);
            step = getOnceFormatSelectedStep();
        }

        return step;
    }

    /**
     * Same pattern as format selection, except a single media is auto-selected before any screen
     * is built. Each entry's subtitle shows the total session price, and is null when payment is
     * disabled. Example: format 2.5 and media 1.5 show formatPrice(4.0).
     */
    private AbstractStep getMediaSelectionStep() {

        List<AbstractMedia> options = AbstractMedia.getAvailableMedias(true, this);
        if (options.size() == 0) {
            List<String> expectedMediaNames = new ArrayList<String>();
            List<AbstractMedia> expectedMedias = AbstractMedia.getAvailableMedias(false, this);
            for (AbstractMedia media : expectedMedias) {
                expectedMediaNames.add(media.getTitle());
            }
            throw new StandardError(MessageFormat.format(T.t("No compatible output format available.\nEnable at least 1 of the following features:\n{0}"), TextUtils.stringJoin(expectedMediaNames, ", ")));
        }
        if (options.size() == 1) {
            selectedMedia = options.get(0);
            return getOnceMediaSelectedStep();
        }

        String title = null;
        Sound speech = SoundCache.PHOYO_INSTANCE.get(TheConstants.mediaSelectionSpeechFilePath);
        Listener<AbstractMedia> selectionHandler = new Listener<AbstractMedia>() {
            @Override
            public void handle(AbstractMedia selected) {
                selectedMedia = selected;
            }
        };
        Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
            @Override
            public AbstractStep get() {
                return getOnceMediaSelectedStep();
            }
        };
        Mapper<AbstractMedia, String> formattedPriceAccessor = new Mapper<AbstractMedia, String>() {
            @Override
            public String get(AbstractMedia media) {
                if (TheConfiguration.PaymentConfiguration.enabled == false) {
                    return null;
                }
                double price = 0;
                price += selectedFormat.getPrice();
                price += media.getPrice();
                return TextUtils.formatPrice(price);
            }
        };

        return getSelectionStep(
                options,
                title,
                speech,
                selectionHandler,
                nextStepAccessor,
                formattedPriceAccessor,
                null);
    }

    public AbstractMedia getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Delegates to the current format; on NULL this yields the not-found image.
     */
    public IShootingResult getFormattedResult(boolean preview) {
        AbstractFormat format = getSelectedFormat();
        return format.getResult(preview);
    }

    public AbstractFormat getSelectedFormat() {
        return selectedFormat;
    }

    /**
     * Standalone launch: initializes the application and opens a window whose main feature is a
     * fresh instance of this class.
     */
    public static void main(String[] args) {
        Main.initializeApplication();

        ExecutionWindow w = new ExecutionWindow() {

            private static final long serialVersionUID = 1L;

            @Override
            public AbstractFeature getMainFeature() {
                return new ProductExecutionFeature(this);
            }
        };
        w.setVisible(true);
    }
}
