/*
 * Lets the user choose a post-processing effect for the current product execution from a selection
 * screen, showing each effect applied to the selected format's preview. The constructor loads an
 * effect index from the templates directory. setUp loads every effect, renders a preview for "no
 * effect" plus each effect, and preselects the current choice; cleanUp writes the chosen effect
 * back to the product execution. Previews are made by temporarily swapping the product execution's
 * effect and restoring it afterwards.
 */
package xy.phoyo.feature;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.effect.Effect;
import xy.phoyo.effect.EffectCategoryCrudModel;
import xy.phoyo.feature.format.AbstractFormat;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class PostImageProcessing extends AbstractFeature {
	private EffectCategoryCrudModel crudModel;
	private ProductExecutionFeature productExecution;

	public PostImageProcessing(ProductExecutionFeature productExecution) {
		super(productExecution.getExecutionWindow());
		this.productExecution = productExecution;
		// The index is read once per feature instance from the effect subfolder of the templates
		// directory; getEffects later loads each entry's effect.
		crudModel = new EffectCategoryCrudModel(new File(TheConstants.templatesDirectoryPath, "effect"));
		crudModel.loadIndex();
	}

	public EffectCategoryCrudModel getCrudModel() {
		return crudModel;
	}
	
	public ProductExecutionFeature getProductExecution() {
		return productExecution;
	}
	
	AbstractStep EFFECT_CHOICE = new AbstractStep() {
		@Override
		public SelectionScreen getScreen(ExecutionWindow w) {
			SelectionScreen screen = w.getScreen(SelectionScreen.class);
			return screen;
		}
		
		@Override
		public void setUp(ExecutionWindow w) {
			SelectionScreen screen = getScreen(w);
			
			//Screen configuration
			screen.setScreenTitle(null);
			// The screen is interruptible only when this feature is not itself in charge of the
			// idle state.
			screen.setScreenInterruptible(! PostImageProcessing.this.isInChargeOfIdleState());
			screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.effectSelectionSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.selectionValidationSpeechFilePath)));
			
			//Possibilities - preview image is calculated synchronously (no wait message here)
			List<SelectionScreen.IPossibility> possibilities = new ArrayList<SelectionScreen.IPossibility>();
			final List<Effect> allEffects = getEffects();
			
			possibilities.add(new SelectionScreen.IPossibility() {
				// Field initializers run when each possibility is built, so every preview is
				// rendered inside setUp, before the screen is shown.
				BufferedImage image = getEffectPreview(null); 
				@Override
				public Image getImage() {
					return image;
				}

				@Override
				public String getTitle() {
					return T.to("No effect");
				}
				
				@Override
				public String getSubTitle() {
					return null;
				}

				@Override
				public String getDescription() {
					return T.to("Do not apply any effect");
				}

				@Override
				public Object getResult() {
					return null;
				}
			});

			for (final AbstractFilter effect : allEffects) {
				possibilities.add(new SelectionScreen.IPossibility() {
					BufferedImage effectResult = getEffectPreview(effect);
					
					@Override
					public String getTitle() {
						return effect.getCaption();
					}

					@Override
					public Image getImage() {
						return effectResult;
					}
					
					@Override
					public String getSubTitle() {
						return null;
					}
					
					@Override
					public String getDescription() {
						return T.to("Add this effect");
					}

					@Override
					public Object getResult() {
						return effect;
					}
				});
			}
			
			//Default choice
			int index = 0;
			if (getProductExecution().getPostProcessingEffect() != null) {
				index = 1 + allEffects.indexOf(getProductExecution().getPostProcessingEffect());
			}
			screen.setScreenPossibilities(possibilities, index);
			
			screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1);
		}

		@Override
		public void cleanUp(ExecutionWindow w) {
			SelectionScreen.IPossibility choice = getScreen(w).getScreenChoice();
			// A null result, from the "No effect" possibility, clears the post-processing effect.
			getProductExecution().setPostProcessingEffect((AbstractFilter) choice.getResult());
		}
		
		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return null;
		}
	};
	
	protected List<Effect> getEffects() {
		List<Effect> result = new ArrayList<Effect>();
		for (EffectCategoryCrudModel.EffectEntry entry : crudModel.getEntries()) {
			result.add(entry.loadEffect());
		}
		return result;
	}
	
	/**
	 * Needs a selected format with a selected shooting result, since getResult returns null when
	 * the selection is -1. The finally block restores the original effect even when rendering
	 * throws, so building previews leaves the user's current choice as it was.
	 */
	protected BufferedImage getEffectPreview(AbstractFilter effect) {
		AbstractFormat format = getProductExecution().getSelectedFormat();
		AbstractFilter initialPostProcessingEffect = getProductExecution().getPostProcessingEffect();
		try {
			getProductExecution().setPostProcessingEffect(effect);
			BufferedImage result = format.getResult(true).getIconImage();
			result = ImageUtils.changeOrientationBackToPortrait(result, format.getPageOrientation());
			result = ImageUtils.addRealisticPaperEffect(result);
			return result;
		} finally {
			getProductExecution().setPostProcessingEffect(initialPostProcessingEffect);
		}		
	}
	
	@Override
	public AbstractStep getFirstStep() {
		return EFFECT_CHOICE;
	}
	
	/**
	 * Standalone launcher that opens a window whose main feature is this effect choice bound to
	 * ProductExecutionFeature.NULL.
	 */
	public static void main(String[] args) throws Exception {
		Main.initializeApplication();
		ExecutionWindow w  = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			public AbstractFeature getMainFeature() {
				return new PostImageProcessing(ProductExecutionFeature.NULL);
			}
		};
		w.setVisible(true);
	}	
}
