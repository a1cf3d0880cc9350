package xy.phoyo.screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.AbstractDevicePollingService;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.input.InputActionScreenBinding;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.filter.BoundingBox;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.Mover;
import xy.phoyo.window.component.SlidingTransitionCardLayout;

/**
 * Fournit un écran de sélection d'un élément parmi plusieurs.
 */
public class SelectionScreen extends AbstractScreen{
	private static final long serialVersionUID=1L;
	/**
	 * Mġthode de test.
	 * @param args non utilisġ.
	 */
	public static void main(String[] args){
		// Test entry point: shows six possibilities, the last three without a description.
		Main.initializeApplication();
		ExecutionWindow w=new ExecutionWindow(){
			private static final long serialVersionUID=1L;
			@Override
			public AbstractFeature getMainFeature(){
				SelectionScreen screen=getScreen(SelectionScreen.class);
				List<IPossibility>possibilities=new ArrayList<IPossibility>();
				for(int i=0;i<3;++i){
					final int finalIndex=i;
					possibilities.add(new IPossibility(){
						@Override
						public String getTitle(){
							return"basic choice "+finalIndex;
						}
						@Override
						public Object getResult(){
							return"basic result";
						}
						@Override
						public Image getImage(){
							BufferedImage result=ImageUtils.copy(TheConstants.sampleFaceImage);
							Graphics2D g2d=result.createGraphics();
							// The text image is scaled to the face image's width and drawn at its
							// top-left corner. Because it includes the current date, each refresh
							// shows a new image.
							g2d.drawImage(ImageUtils.scaleToWidth(ImageUtils.getTextImage("Basic\n"+new Date(),20,Color.RED),result.getWidth()),0,0,null);
							g2d.dispose();
							return result;
						}
						@Override
						public String getDescription(){
							return"most basic choice "+finalIndex;
						}
						@Override
						public String getSubTitle(){
							return null;
						}
					});
				}
				for(int i=0;i<3;++i){
					final int finalIndex=i;
					possibilities.add(new IPossibility(){
						@Override
						public String getTitle(){
							return"not described choice "+finalIndex;
						}
						@Override
						public Object getResult(){
							return"not described result";
						}
						@Override
						public Image getImage(){
							BufferedImage result=ImageUtils.copy(TheConstants.sampleFaceImage);
							Graphics2D g2d=result.createGraphics();
							g2d.drawImage(ImageUtils.scaleToWidth(ImageUtils.getTextImage("Not Descibed\n"+new Date(),20,Color.RED),result.getWidth()),0,0,null);
							g2d.dispose();
							return result;
						}
						@Override
						public String getDescription(){
							return null;
						}
						@Override
						public String getSubTitle(){
							return null;
						}
					});
				}
				screen.setScreenTitle("Test");
				screen.setScreenPossibilities(possibilities,0);
				// A one-second interval refreshes the images, so their dates can be seen updating.
				screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(1000);
				screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.selectionValidationSpeechFilePath));
				return this.getFeatureEngine().generateFeature(screen);
			}};
		w.setVisible(true);
	}

	/**
	 * Cases de sġlection.
	 */
	protected List<AbstractScreen>choiceBoxes=new ArrayList<AbstractScreen>();
	/**
	 * Possibilitġs à prġsenter.
	 */
	protected List<IPossibility>possibilities=new ArrayList<IPossibility>();
	/**
	 * ID de l'ġlement en sġlection.
	 */
	protected int selectionIndex=0;
	/**
	 * ID de l'ġlement initial sélectionné.
	 */
	protected int initialSelectionIndex=0;
	/**
	 * Indique si l'interface est en train d'afficher un drag&drop.
	 */
	protected boolean draggingChoiceItem=false;
	/**
	 * Composant permettant de gérer l'affichage des choix.
	 */
	protected JPanel selectionComponent;
	/**
	 * Titre de l'ġcran
	 */
	protected JLabel titleControl;
	/**
	 * Composant qui permet de gġrer le dġfilement du composant de sġlection.
	 */
	protected JScrollPane scrollPane;
	/**
	 * Panneau de sġlection complet.
	 */
	protected JPanel selectionPane;
	/**
	 * Description de l'ġlement en sġlection.
	 */
	protected JLabel descriptionLabel;
	/**
	 * Flèche gauche.
	 */
	protected JButton leftSelectionArrow;
	/**
	 * Flèche droite.
	 */
	protected JButton rightSelectionArrow;
	/**
	 * Bouton de validation.
	 */
	protected JButton validateButton;
	/**
	 * Bouton de changement d'ġlement en sġlection.
	 */
	protected JButton changeButton;
	/**
	 * Indique si l'on peut quitter cet ġcran.
	 */
	protected boolean interruptible=true;
	/**
	 * Permet d'obtenir l'objet à partir duquel une case de choix a ġtġ créée.
	 */
	protected Map<AbstractScreen,IPossibility>possibilityByChoiceBox;
	/**
	 * Permet d'obtenir le composant contenant le sous-titre d'une case de choix.
	 */
	protected Map<AbstractScreen,JLabel>subTitleComponentByChoiceBox;
	/**
	 * Permet d'obtenir le composant contenant le titre d'une case de choix.
	 */
	protected Map<AbstractScreen,JLabel>titleComponentByChoiceBox;
	/**
	 * Permet d'obtenir le composant contenant l'image d'une case de choix.
	 */
	protected Map<AbstractScreen,ImagePanel>imageComponentByChoiceBox;
	/**
	 * Indique l'intervalle de mise à jour des attributs des choix prĢsentĢs.
	 */
	protected long choiceAttributesUpdateIntervalMilliseconds=-1;
	/**
	 * Service de mise à jour des attributs des choix prĢsentĢs.
	 */
	protected AbstractDevicePollingService choiceAttributesUpdater=new AbstractDevicePollingService(){
		@Override
		protected void reset(){
			// nothing to do
		}
		@Override
		protected long getSleepDurationMilliseconds(){
			return choiceAttributesUpdateIntervalMilliseconds;
		}
		@Override
		protected void doPollingAction(){
			// Polling runs off the Swing thread, so the label and image updates are handed to the
			// event queue.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					updateChoiceBoxesAttributes();
				}});
		}};
	/**
	 * Construit l'écran de sélection.
	 * @param executionWindow Singleton de la feuille d'exĢcution associĢe à cet ġcran.
	 */
	public SelectionScreen(ExecutionWindow executionWindow){
		super(executionWindow);
		this.titleControl=this.addScreenTitle("");
		this.validateButton=this.addScreenButton(this.getScreenSelectionValidationTitle(),this.getScreenSelectionValidationMethod(),new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				SelectionScreen.this.okButtonPressed();
			}});
		// With a touch screen no change button is created, and changeButton stays null.
		if(!"TouchScreen".equals(TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen))
			this.changeButton=this.addScreenButton(this.getScreenSelectionChangeTitle(),this.getScreenSelectionChangeMethod(),new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					SelectionScreen.this.changeButtonPressed();
				}});
		this.addScreenComponent(this.selectionPane=new JPanel());
		GridBagConstraints contraints=this.createScreenCompnentConstraints(true,true);
		contraints.weighty=1;
		this.changeScreenComponentContraints(this.selectionPane,contraints);
		this.selectionPane.setLayout(new BorderLayout());
		this.selectionPane.setOpaque(false);
		this.selectionPane.add(this.scrollPane=this.createScrollPane(),BorderLayout.CENTER);
		this.scrollPane.setViewportView(this.createSelectionComponent());
		this.selectionPane.add(this.leftSelectionArrow=this.createSelectionArrow(ImageCache.PHOYO_INSTANCE.get(TheConstants.leftArrowImageFilePath),new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Arrow presses are ignored while the screen is not online. The same guard is used
				// on the choice boxes.
				if(!SelectionScreen.this.isScreenOnline())
					return;
				SelectionScreen.this.leftArrowButtonPressed();
			}}),BorderLayout.WEST);
		this.selectionPane.add(this.rightSelectionArrow=this.createSelectionArrow(ImageCache.PHOYO_INSTANCE.get(TheConstants.rightArrowImageFilePath),new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(!SelectionScreen.this.isScreenOnline())
					return;
				SelectionScreen.this.rightArrowButtonPressed();
			}}),BorderLayout.EAST);
		this.descriptionLabel=this.addScreenLabel("");
		this.descriptionLabel.setHorizontalAlignment(JLabel.CENTER);
		// A 1x1 preferred size and a zero minimum keep the description's text length from resizing
		// the layout. The label's space comes from the weighty set below.
		this.descriptionLabel.setPreferredSize(new Dimension(1,1));
		this.descriptionLabel.setMinimumSize(new Dimension(0,0));
		GridBagConstraints contraints1=this.createScreenCompnentConstraints(true,true);
		contraints1.weighty=TheConfiguration.ScreensConfiguration.belowDescriptionAreaWeight;
		this.changeScreenComponentContraints(this.descriptionLabel,contraints1);
	}
	/**
	 * Configure l'intervalle Ġ laquelle l'ġcran doit mettre Ġ jour les attributs des choix prĢsentĢs.
	 * @param choiceAttributesUpdateIntervalMilliseconds nombre de millisecondes entre deux dĢclenchements de mise Ġ jour des attributs des choix prĢsentĢs ; -1 (valeur par dĢfaut) pour dĢsactiver la mise Ġ jour.
	 */
	public void setScreenChoiceAttributesUpdateIntervalMilliseconds(long choiceAttributesUpdateIntervalMilliseconds){
		this.choiceAttributesUpdateIntervalMilliseconds=choiceAttributesUpdateIntervalMilliseconds;
	}
	@Override
	public boolean isScreenInterruptible(){
		return this.interruptible;
	}
	/**
	 * Configure si l'ġcran est interruptible.
	 * @param interruptible true par dĢfaut.
	 */
	public void setScreenInterruptible(boolean interruptible){
		this.interruptible=interruptible;
	}
	/**
	 * Crée un bouton fléché utilisé pour changer la sélection.
	 * @param arrowImage image de la flĆche
	 * @param actionListener auditeur de l'action de sĢlection
	 * @return bouton créé.
	 */
	protected JButton createSelectionArrow(Image arrowImage,ActionListener actionListener){
		JButton selectionArrow=new ScreenButton();
		selectionArrow.setIcon(new ImageIcon(this.resizeSelectionArrowImage(arrowImage)));
		this.getExecutionWindow().getInput().getCurrentMethod().configureOrientedSelectionChangeControl(selectionArrow,actionListener);
		return selectionArrow;
	}
	/**
	 * Permet de redimensionner l'image d'une flĆche pour que celle-ci ne prenne pas toute la place.
	 * @param arrowImage image dont il faut redimensionner
	 * @return image redimensionnĢe.
	 */
	protected Image resizeSelectionArrowImage(Image arrowImage){
		BoundingBox filter=new BoundingBox();
		filter.cutEmptySides=true;
		filter.scaleToHeight=filter.scaleToWidth=false;
		// The arrow is cropped to its content and fitted in a square three times the button font
		// size, so a font size of 24 gives 72.
		filter.width=filter.height=TheConfiguration.ScreensConfiguration.fontSizeOfButton*3;
		return ImageUtils.filter(arrowImage,filter);
	}
	/**
	 * Appelé lorsque l'utilisateur appuie sur la flēche de droite.
	 */
	protected void rightArrowButtonPressed(){
		// The arrows stop at the ends rather than wrapping, which matches their enabled state in
		// updateSelectionArrows.
		if(this.selectionIndex>=this.possibilities.size()-1)
			return;
		++this.selectionIndex;
		this.updateSelection();
		this.resetTimeoutSchedule();
	}
	/**
	 * Appelé lorsque l'utilisateur appuie sur la flēche de gauche.
	 */
	protected void leftArrowButtonPressed(){
		if(this.selectionIndex<=0)
			return;
		--this.selectionIndex;
		this.updateSelection();
		this.resetTimeoutSchedule();
	}
	/**
	 * Permet de récupérer le titre du bouton de validation.
	 * @return titre du bouton
	 */
	protected String getScreenSelectionValidationTitle(){
		return xy.phoyo.translation.T.to("choose");
	}
	/**
	 * Permet de crer la barre de dġfilement du composant.
	 * @return composant nouvellement crée.
	 */
	protected JScrollPane createScrollPane(){
		JScrollPane result=new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		MiscUtils.removeCrossLookAndFeelBorder(result);
		result.setOpaque(false);
		result.getViewport().setBorder(null);
		result.getViewport().setOpaque(false);
		return result;
	}
	/**
	 * Permet de modifier le titre de l'ġcran de sġlection.
	 * @param s titre à afficher ; null pour le masquer
	 */
	public void setScreenTitle(String s){
		if(s==null){
			this.titleControl.setText("");
			this.titleControl.setVisible(false);
		}
		else{
			this.titleControl.setText(s);
			this.titleControl.setVisible(true);
		}
	}
	/**
	 * Permet de rĢcupĢrer le nom de l'action changeant la sĢlection pour le bouton de changement.
	 * @return titre du bouton
	 */
	protected String getScreenSelectionChangeTitle(){
		return xy.phoyo.translation.T.to("Change");
	}
	/**
	 * Permet de rĢcupĢrer la mĢthode utilisĢe pour changer la sĢlection.
	 * @return mĢthode associĢe
	 */
	protected InputActionScreenBinding getScreenSelectionChangeMethod(){
		return this.getExecutionWindow().getInput().B2().soundEnabled(false);
	}
	/**
	 * Permet de changer les possibilitĢs à prĢsenter à l'ĢlĆve.
	 * @param possibilities liste des possibilitĢs Ģ afficher
	 * @param initialSelectionIndex indice de la sĢlection initiale
	 */
	public void setScreenPossibilities(List<IPossibility>possibilities,int initialSelectionIndex){
		this.possibilities=possibilities;
		this.initialSelectionIndex=initialSelectionIndex;
	}
	/**
	 * Appelé lorsque l'on appuie sur le bouton de changement d'ĢlĆment en sĢlection.
	 */
	protected void changeButtonPressed(){
		// The change button wraps around. With 3 possibilities, index 2 moves to 0. The modulo
		// would divide by zero on an empty list, which prepareToDisplay rejects.
		this.selectionIndex=(this.selectionIndex+1)%this.possibilities.size();
		this.updateSelection();
		this.resetTimeoutSchedule();
	}
	/**
	 * Rafraichit le timeout et la durĢe d'attente avant le premier message.
	 */
	protected void resetTimeoutSchedule(){
		// Every selection change restarts the countdown and the spoken-reminder count, so an
		// active user does not time out.
		this.setRemainingSpeechIterations(TheConfiguration.ScreensConfiguration.speechDefaultLoopIterationCount);
		this.setScreenCountDownStartTime(MiscUtils.now());
	}
	/**
	 * Permet d'activer l'interfaćage d'un composant dans le composant de dĢfilement.
	 * @param component composant Ģ considĢrer
	 */
	protected void allowToDrag(JComponent component){
		new Mover(){
			@Override
			public void mousePressed(MouseEvent e){
				// The flag is set before the parent handler runs, so any selection change made
				// during the drag defers its scroll and does not fight the drag.
				SelectionScreen.this.draggingChoiceItem=true;
				super.mousePressed(e);
			}
			@Override
			public void mouseDragged(MouseEvent e){
				try{
					Point dragEventPoint=e.getPoint();
					JViewport viewport=this.m_scrollPane.getViewport();
					Component view=viewport.getView();
					Point viewPos=viewport.getViewPosition();
					int maxViewPosX=view.getWidth()-viewport.getWidth();
					@SuppressWarnings("unused")
					int maxViewPosY=view.getHeight()-viewport.getHeight();
					// Drag scrolling only happens when the row of boxes is wider than the
					// viewport; otherwise the drag leaves the selection unchanged.
					if(view.getWidth()>viewport.getWidth()){
						int horizontalMove=dragEventPoint.x-this.m_holdPointOnView.x;
						if(horizontalMove!=0){
							// update view position
							viewPos.x-=horizontalMove;
							// contain view position
							if(viewPos.x<0){
								viewPos.x=0;
								SelectionScreen.this.selectionIndex=0;
								SelectionScreen.this.updateSelection();
								SelectionScreen.this.resetTimeoutSchedule();
							}
							else if(viewPos.x>maxViewPosX){
								viewPos.x=maxViewPosX;
								SelectionScreen.this.selectionIndex=SelectionScreen.this.possibilities.size()-1;
								SelectionScreen.this.updateSelection();
								SelectionScreen.this.resetTimeoutSchedule();
							}
							else{
								// Between the ends, the box whose centre is nearest the viewport
								// centre becomes the selection. Ties keep list order, because the
								// sort is stable.
								List<AbstractScreen>choiceBoxesSortedByDistanceToCenter=new ArrayList<AbstractScreen>(SelectionScreen.this.choiceBoxes);
								Collections.sort(choiceBoxesSortedByDistanceToCenter,new Comparator<AbstractScreen>(){
									@Override
									public int compare(AbstractScreen choiceBoxe1,AbstractScreen choiceBoxe2){
										JViewport viewport=m_scrollPane.getViewport();
										Component view=viewport.getView();
										// Box bounds are in view coordinates. Adding the view's x
										// offset, which is negative once scrolled, places the box
										// centre in viewport terms.
										double choiceBoxe1DistanceToCenter=Math.abs(choiceBoxe1.getBounds().getCenterX()+view.getX()-viewport.getBounds().getCenterX());
										double choiceBoxe2DistanceToCenter=Math.abs(choiceBoxe2.getBounds().getCenterX()+view.getX()-viewport.getBounds().getCenterX());
										return new Double(choiceBoxe1DistanceToCenter).compareTo(new Double(choiceBoxe2DistanceToCenter));
									}});
								AbstractScreen toSelect=choiceBoxesSortedByDistanceToCenter.get(0);
								// The box index equals the possibility index because both lists
								// are built in the same order in updateSelectionComponent.
								SelectionScreen.this.selectionIndex=SelectionScreen.this.choiceBoxes.indexOf(toSelect);
								SelectionScreen.this.updateSelection();
								SelectionScreen.this.resetTimeoutSchedule();
							}
						}
					}
				}
				catch(NullPointerException ex){
					// ignored: the view may be missing
				}
				super.mouseDragged(e);
			}
			@Override
			public void mouseReleased(MouseEvent e){
				super.mouseReleased(e);
				SelectionScreen.this.draggingChoiceItem=false;
			}}.activate(component,this.scrollPane);
	}
	/**
	 * Crée une case de sélection référencée par son numéro d'apparition dans la liste.
	 * @param possibility possibilité associée à la case Ģ crĢer
	 * @param i numéro d'apparition
	 * @return case de sélection créée.
	 */
	protected AbstractScreen createChoiceBox(IPossibility possibility,int i){
		// The image panel is always added and is only hidden when there is no image. This way the
		// refresh can show an image that appears later.
		AbstractScreen choiceBox=this.createBox(false);
		choiceBox.setPreferredSize(this.getChoiceBoxSize());
		// The box and each of its children are made draggable, so a drag that starts on a title,
		// subtitle or image also scrolls the row.
		this.allowToDrag(choiceBox);
		this.addChoiceImage(choiceBox,possibility);
		if(possibility.getTitle()!=null)
			this.addChoiceTitle(choiceBox,possibility);
		if(possibility.getSubTitle()!=null)
			this.addChoiceSubTitle(choiceBox,possibility);
		this.getExecutionWindow().getInput().getCurrentMethod().configureSelectableControl(choiceBox,new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(!SelectionScreen.this.isScreenOnline())
					return;
				SelectionScreen.this.choiceBoxTouched(possibility);
			}});
		return choiceBox;
	}
	/**
	 * Permet de donner la taille Ģ appliquer Ģ une case de choix.
	 * @return taille
	 */
	protected Dimension getChoiceBoxSize(){
		// Each box takes 33% of the usable width and 44% of the usable height. For example,
		// 1200x800 gives 396x352.
		return new Dimension(Math.round(MiscUtils.getWindowBoundsWithoutMargins().width*0.33f),Math.round(MiscUtils.getWindowBoundsWithoutMargins().height*0.44f));
	}
	/**
	 * Appelé lorsqu'une case a ġtġ touchĢe.
	 * @param possibility possibilitĢ associĢe à la case sur laquelle a ĢtĢ effectuĢe l'action.
	 */
	protected void choiceBoxTouched(IPossibility possibility){
		// Selection is found by indexOf, so if two entries are equal the first one is selected.
		int index=this.possibilities.indexOf(possibility);
		this.selectionIndex=index;
		this.updateSelection();
		this.resetTimeoutSchedule();
	}
	/**
	 * Crée un label contenant le sous-titre de la case de sĢlection spĢcifiĢ au numĢro spĢcifiĢ.
	 * Ajoute ce label à la fin de la case de sĢlection.
	 *Configure le mouse listener pour le drag'n'drop
	 * @param choiceBox composant dans lequel associer le titre.
	 * @param possibility possibilitĢ associĢe à la case à construire.
	 * @return composant crĢĢ.
	 */
	protected JLabel addChoiceSubTitle(AbstractScreen choiceBox,IPossibility possibility){
		JLabel label=choiceBox.addScreenLabel(possibility.getSubTitle());
		TextUtils.changeFontSize(label,this.getSubTitleFontSize());
		this.allowToDrag(label);
		this.subTitleComponentByChoiceBox.put(choiceBox,label);
		return label;
	}
	/**
	 * Crée un label contenant le titre de la case de sĢlection spĢcifiĢ au numĢro spĢcifiĢ.
	 * Ajoute ce label à la fin de la case de sĢlection.
	 * Configure le mouse listener pour le drag'n'drop
	 * @param choiceBox composant dans lequel associer le titre.
	 * @param possibility possibilitĢ associĢe à la case à construire.
	 * @return composant crĢĢ.
	 */
	protected JLabel addChoiceTitle(AbstractScreen choiceBox,IPossibility possibility){
		JLabel label=choiceBox.addScreenTitle(possibility.getTitle());
		TextUtils.changeFontSize(label,this.getTitleFontSize());
		this.allowToDrag(label);
		this.titleComponentByChoiceBox.put(choiceBox,label);
		return label;
	}
	/**
	 * Ajoute l'image de la case de sélection spécifiée au numéro spécifié.
	 * Ajouter l'image à la fin de la case de sélection.
	 * Configure le mouse listener pour le drag'n'drop
	 * @param choiceBox case de sélection dans laquelle ajouter l'image.
	 * @param possibility possibilité associée à la case à construire.
	 * @return composant d'image créé.
	 */
	protected ImagePanel addChoiceImage(AbstractScreen choiceBox,IPossibility possibility){
		Image image=possibility.getImage();
		ImagePanel choiceImagePanel=choiceBox.addScreenImage(true);
		// The image's preferred size is a square whose side is the title font size, in pixels.
		choiceImagePanel.setPreferredSize(new Dimension(TheConfiguration.ScreensConfiguration.fontSizeOfTitle,TheConfiguration.ScreensConfiguration.fontSizeOfTitle));
		this.allowToDrag(choiceImagePanel);
		choiceImagePanel.setImage(image);
		choiceImagePanel.setVisible(image!=null);
		this.imageComponentByChoiceBox.put(choiceBox,choiceImagePanel);
		return choiceImagePanel;
	}
	/**
	 * Permet de rĢcupĢrer la mĢthode utilisĢe pour valider la sĢlection.
	 * @return mĢthode associĢe
	 */
	protected InputActionScreenBinding getScreenSelectionValidationMethod(){
		return this.getExecutionWindow().getInput().B1();
	}
	/**
	 * Crée et installe le composant de gestion affichant la liste des choix.
	 * @return le composant crĢĢ.
	 */
	protected JPanel createSelectionComponent(){
		this.selectionComponent=new JPanel();
		this.selectionComponent.setOpaque(false);
		this.selectionComponent.setLayout(new BoxLayout(this.selectionComponent,BoxLayout.X_AXIS));
		return this.selectionComponent;
	}
	/**
	 * Permet de dĢterminer la taille de l'police du titre de l'ġcran de sġlection.
	 * @return taille des caractĆres
	 */
	protected int getTitleFontSize(){
		return TheConfiguration.ScreensConfiguration.fontSizeOfLabel;
	}
	/**
	 * Permet de dĢterminer la taille de l'police du sous-titre de l'ġcran de sġlection.
	 * @return taille des caractĆres
	 */
	protected int getSubTitleFontSize(){
		return TheConfiguration.ScreensConfiguration.fontSizeOfLabel;
	}
	/**
	 * Appelé lorsque le bouton de validation a ĢtĢ appuyĢ.
	 */
	protected void okButtonPressed(){
		IPossibility choice=this.getScreenChoice();
		// The logged title may read "null" when the chosen possibility has no title.
		Log.info(this.getClass().getSimpleName()+" option chosen: "+choice.getTitle());
		this.endScreen();
	}
	/**
	 * Renvoie la possibilité qui a été chosie.
	 * @return possibilité choisie
	 */
	public IPossibility getScreenChoice(){
		return this.possibilities.get(this.selectionIndex);
	}
	/**
	 * Renvoie l'index de la possibilité qui a été chosie.
	 * @return index de la possibilité chosie (commence à 0)
	 */
	public int getScreenSelectionIndex(){
		return this.selectionIndex;
	}
	/**
	 * Met Ģ jour la liste des cases de sĢlection.
	 */
	protected void updateSelectionComponent(){
		this.selectionComponent.removeAll();
		this.choiceBoxes.clear();
		this.possibilityByChoiceBox=new HashMap<AbstractScreen,IPossibility>();
		this.titleComponentByChoiceBox=new HashMap<AbstractScreen,JLabel>();
		this.subTitleComponentByChoiceBox=new HashMap<AbstractScreen,JLabel>();
		this.imageComponentByChoiceBox=new HashMap<AbstractScreen,ImagePanel>();
		List<IPossibility>list=this.possibilities;
		for(int i=0;i<list.size();++i){
			IPossibility possibility=list.get(i);
			AbstractScreen choiceBox=this.createChoiceBox(possibility,i);
			this.possibilityByChoiceBox.put(choiceBox,possibility);
			this.choiceBoxes.add(choiceBox);
		}
		for(int i=0;i<this.choiceBoxes.size();++i){
			AbstractScreen choiceBox=this.choiceBoxes.get(i);
			this.selectionComponent.add(choiceBox);
		}
		// Each rebuild restores the initial index, dropping any earlier selection. The initial
		// index must lie within 0..size-1, because updateSelection reads the possibility at that
		// index.
		this.selectionIndex=this.initialSelectionIndex;
	}
	/**
	 * Met à jour les différents attributs des choix présentés.
	 */
	protected void updateChoiceBoxesAttributes(){
		// The maps are only created by updateSelectionComponent. A title or subtitle that was null
		// when its box was built has no label, so it never appears later, even if the possibility
		// starts returning text.
		for(AbstractScreen choiceBox:this.choiceBoxes){
			IPossibility possibility=this.possibilityByChoiceBox.get(choiceBox);
			JLabel titleControl=this.titleComponentByChoiceBox.get(choiceBox);
			if(titleControl!=null){
				titleControl.setText(possibility.getTitle());
			}
			JLabel subTitleControl=this.subTitleComponentByChoiceBox.get(choiceBox);
			if(subTitleControl!=null){
				subTitleControl.setText(possibility.getSubTitle());
			}
			ImagePanel imageControl=this.imageComponentByChoiceBox.get(choiceBox);
			if(imageControl!=null){
				Image image=possibility.getImage();
				imageControl.setImage(image);
				imageControl.setVisible(image!=null);
			}
		}
	}
	/**
	 * Appelé lorsque la sélection a été modifiée de façon à mettre à jour le scroll.
	 */
	protected void updateSelection(){
		this.updateDecorations();
		this.updateSelectionArrows();
		// The scroll runs after the decorations and arrows are updated, and the description is set
		// once the animation has finished.
		this.scrollToElement(this.selectionIndex);
		this.updateDescription();
		this.doLayout();
	}
	/**
	 * Met à jour les flēches latĢrales.
	 */
	protected void updateSelectionArrows(){
		this.leftSelectionArrow.setEnabled(this.selectionIndex>0);
		this.rightSelectionArrow.setEnabled(this.selectionIndex<this.possibilities.size()-1);
	}
	/**
	 * Met à jour la description en cours.
	 */
	protected void updateDescription(){
		String description=this.possibilities.get(this.selectionIndex).getDescription();
		if(description==null)
			this.descriptionLabel.setText(" ");
		else
			this.descriptionLabel.setText(description);
	}
	/**
	 * Met à jour la décoration des éléments de la liste.
	 */
	protected void updateDecorations(){
		// All boxes are dimmed first and the selected one is restored after. Both loops use the
		// possibilities count to index choiceBoxes, so the list must not be replaced after the
		// boxes are built.
		for(int i=0;i<this.possibilities.size();++i)
			this.decorateNotSelectedBox(this.choiceBoxes.get(i));
		for(int i=0;i<this.possibilities.size();++i)
			if(this.selectionIndex==i)
				this.decorateSelectedBox(this.choiceBoxes.get(i));
		this.validate();
		this.getExecutionWindow().repaintScreenAreaImmediately();
	}
	/**
	 * Fait défiler la vue jusqu'à l'item spécifié.
	 * @param i identifiant de l'élément à scroller.
	 */
	protected void scrollToElement(final int i){
		// defer the scroll while an item is being dragged
		if(this.draggingChoiceItem){
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					if(SelectionScreen.this.selectionIndex!=i)
						return;
					SelectionScreen.this.scrollToElement(i);
				}});
			return;
		}
		// scroll
		Rectangle toShow=this.choiceBoxes.get(i).getBounds();
		Dimension viewPortSize=this.scrollPane.getViewport().getSize();
		Dimension viewSize=this.scrollPane.getViewport().getViewSize();
		// Centres the box in the viewport. For example, a box at x=400 that is 300 wide in a
		// viewport 900 wide gives 400-round(600/2)=100. The result is then held between 0 and the
		// view size minus the viewport size.
		int destinationViewPositionX=toShow.x-MathUtils.round((viewPortSize.width-toShow.width)/2.);
		int destinationViewPositionY=toShow.y-MathUtils.round((viewPortSize.height-toShow.height)/2.);
		if(destinationViewPositionX<0)
			destinationViewPositionX=0;
		if(destinationViewPositionY<0)
			destinationViewPositionY=0;
		if(destinationViewPositionX>viewSize.width-viewPortSize.width)
			destinationViewPositionX=viewSize.width-viewPortSize.width;
		if(destinationViewPositionY>viewSize.height-viewPortSize.height)
			destinationViewPositionY=viewSize.height-viewPortSize.height;
		Point destinationViewPosition=new Point(destinationViewPositionX,destinationViewPositionY);
		this.animateScrollTo(destinationViewPosition);
	}
	/**
	 * Permet de dĢplacer le descriptor de vue Ģ la position spĢcifiĢe d'une faćon animĢe.
	 * @param destinationViewPosition position de destination de la vue
	 */
	protected void animateScrollTo(Point destinationViewPosition){
		// The animation runs on the calling thread and returns only once the view has arrived, so
		// every step repaints at once instead of queuing a repaint.
		Point initialViewPosition=this.scrollPane.getViewport().getViewPosition();
		int i=0;
		long startTime=System.currentTimeMillis();
		final int EACH_STEP_MINIMUM_DURATION=10; // in milliseconds
		while(true){
			long spentTime=System.currentTimeMillis()-startTime;
			// Step i is never drawn before i*10 ms from the start, which gives a floor on the
			// animation's duration. A late step is drawn at once, without sleeping.
			long minimumSpentTime=EACH_STEP_MINIMUM_DURATION*(i);
			if(minimumSpentTime-spentTime>0)
				MiscUtils.sleepSafely(minimumSpentTime-spentTime);
			int xMove=SlidingTransitionCardLayout.getSlidingAnimationMove(destinationViewPosition.x-initialViewPosition.x,i,TheConfiguration.ScreensConfiguration.slidingAnimationSpeedPercentage);
			int yMove=SlidingTransitionCardLayout.getSlidingAnimationMove(destinationViewPosition.y-initialViewPosition.y,i,TheConfiguration.ScreensConfiguration.slidingAnimationSpeedPercentage);
			Point currentPosition=new Point();
			currentPosition.x=initialViewPosition.x+xMove;
			currentPosition.y=initialViewPosition.y+yMove;
			// The loop stops once the computed position is within 1 pixel of the destination, then
			// sets the exact destination so that rounding leaves no offset.
			if(currentPosition.distance(destinationViewPosition)<=1){
				this.scrollPane.getViewport().setViewPosition(destinationViewPosition);
				this.getExecutionWindow().repaintScreenAreaImmediately();
				break;
			}
			this.scrollPane.getViewport().setViewPosition(currentPosition);
			this.validate();
			this.getExecutionWindow().repaintScreenAreaImmediately();
			++i;
		}
	}
	/**
	 * Appelé sur la case sélectionnée dans la liste.
	 * @param choiceBox boite à décorer
	 */
	protected void decorateSelectedBox(AbstractScreen choiceBox){
		choiceBox.setOpacity(1);
	}
	/**
	 * Appelé sur les cases non sélectionnées dans la liste.
	 * @param choiceBox boite à décorer
	 */
	protected void decorateNotSelectedBox(AbstractScreen choiceBox){
		choiceBox.setOpacity(TheConfiguration.ScreensConfiguration.deactivatedOptionImageOpacity);
	}
	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance){
		super.setScreenAssistanceSpeech(vocalAssistance);
	}
	@Override
	public void prepareToDisplay(){
		// An empty list is rejected here. The code that follows assumes at least one possibility.
		if(this.possibilities.size()==0)
			throw new StandardError(this.getClass().getSimpleName()+"("+this.titleControl.getText()+"): No choice available");
		this.updateSelectionComponent();
		this.updateSelection();
		// Any value of 0 or more starts the updater, including 0. Only negative values, -1 by
		// default, leave the choices unrefreshed.
		if(this.choiceAttributesUpdateIntervalMilliseconds>=0)
			this.choiceAttributesUpdater.start();
	}
	@Override
	public void onceHidden(){
		super.onceHidden();
		// The updater is only stopped if it is running, since it never starts when the interval is
		// negative.
		if(this.choiceAttributesUpdater.isActive())
			this.choiceAttributesUpdater.stop();
	}
	/**
	 * RepresentĢ une possibilité proposĢ à l'utilisateur.
	 */
	public static interface IPossibility{
		/**
		 * Permet de rĢcupĢrer le titre de la possibilité.
		 * @return titre ; null pour n'afficher aucun titre.
		 */
		String getTitle();
		/**
		 * Permet de rĢcupĢrer le sous-titre de la possibilité.
		 * @return sous-titre ; null par dĢfaut
		 */
		String getSubTitle();
		/**
		 * Permet de rĢcupĢrer la description Ģ afficher pour une possibilité.
		 * @return description ; null par dĢfaut
		 */
		String getDescription();
		/**
		 * RĢcupĢre l'image associĢe à la possibilité.
		 * @return image si possible ; null pour n'associer aucune image.
		 */
		Image getImage();
		/**
		 * RĢcupĢre l'objet renvoyĢ si cette possibilité est chosie, par utilité.
		 * @return objet associĢ, null pour n'en associer aucun.
		 */
		Object getResult();
	}
}
