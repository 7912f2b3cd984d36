/*
 * Builds the scene from the pet state in the launch extras, adding a TorratiaBar unless a game was
 * requested. It then routes the results of the help, store, menu and game screens. Those screens
 * mark the scene as in a sub-activity while they are open, so onPause does not end the session.
 * Closing can come from onPause, onDestroy, a cancelled result or an explicit call, and the closed
 * flag makes only the first one count. That first close converts the pet's position back to
 * fractions and hands the service the state, an optional game and a bedtime request.
 */
package com.torratia.alpha;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.torratia.R;
import com.torratia.TorratiaService;
import com.torratia.activities.TorratiaActivity;
import com.torratia.activities.TorratiaGameChooser;
import com.torratia.activities.TorratiaMenu;
import com.torratia.ai.games.Game;
import com.torratia.scene.pet.ScenePet;

/**
 * Hosts TorratiaAlpha and reports the pet's final state to TorratiaService when closing.
 */
public class TorratiaAlphaActivity extends TorratiaActivity
{
	public static final String EXTRA_ALERT = "EXTRA_ALERT";
	
	private TorratiaAlpha interactionScene;
	private Game.Type interactionGameType = null;
	private PetStateMessage petState;
	private TorratiaBar bar;
	// Minimal when started with a game
	private boolean minimal = true;
	// Set by the first close
	private boolean closed = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	overridePendingTransition(0, 0);
    	
    	Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Returns null when the launch extras lack the state key.
        petState = PetStateMessage.create(extras);
        
        if (extras.containsKey(TorratiaService.ExtraType.GAME.toString())) {
	        int interactionGameTypeInt = extras.getInt(TorratiaService.ExtraType.GAME.toString());
	        // The game arrives as an enum ordinal and is rebuilt by indexing values().
	        interactionGameType = Game.Type.values()[interactionGameTypeInt];
        }
        // Starting with a game means no TorratiaBar is created.
        minimal = (interactionGameType != null);
        
        setContentView(R.layout.interaction);
    }

    public void onStartImpl() {
    	// A new scene is built from petState on each call and added to the holder layout.
    	interactionScene = new TorratiaAlpha(this, petState, interactionGameType);
    	if (!minimal) {
    		bar = new TorratiaBar(this, interactionScene, interactionScene.ai, true);
    		bar.maximize();
    		interactionScene.setTorratiaBar(bar);
    		bar.loadMonitors();
    		bar.loadButtons();
    		
    	}
        ((FrameLayout)findViewById(R.id.interaction_holder)).addView(interactionScene);
    }
    
    public void onPause()
    {
    	super.onPause();
    	// A pause caused by one of this activity's own sub-screens keeps the session open.
    	if (!interactionScene.isInSubActivity()) {
    		close();
    	}
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
      	// The flag is cleared on every result; the branches that open another screen set it again
      	// first.
      	interactionScene.setNotInSubActivity();
       	switch (requestCode) {
        case TorratiaBar.HELP_REQUEST_CODE:
        	if (resultCode == RESULT_CANCELED) {
        		interactionScene.setInSubActivity();
        		// Start TorratiaMenu
        		TorratiaMenu.showForResult(TorratiaAlphaActivity.this, TorratiaBar.MENU_REQUEST_CODE);
        	}
        	break;
        case TorratiaBar.STORE_REQUEST_CODE:
        	if (resultCode == RESULT_CANCELED) {
        		// Close owner
        		close();
        	}
        	break;
        case TorratiaBar.GAMES_NOTIFICATION_REQUEST_CODE:
        		// This result always opens the game chooser, whatever the result code.
        		interactionScene.setInSubActivity();
        		// Start TorratiaGameChooser
        		TorratiaGameChooser.showForResult(TorratiaAlphaActivity.this, TorratiaBar.GAMES_REQUEST_CODE);
        		break;
        case TorratiaBar.GAMES_REQUEST_CODE:
        	if (resultCode == RESULT_CANCELED) {
        		// Get game to start from resultIntent
        		int gameTypeInt = resultIntent.getExtras().getInt(TorratiaService.ExtraType.GAME.toString());
                Game.Type gameType = Game.Type.values()[gameTypeInt];
                switch (gameType) {
                // These six games run inside this scene after the bar shrinks; any other game ends
                // the session and is passed to the service to start.
                case BALL1:
                case BALL2:
                case BALL3:
                case FLINCH1:
                case FLINCH2:
                case FLINCH3:
                	// Run given game
                	if (bar != null) bar.minimize();
                	interactionScene.ai.gameStart(gameType);
                	break;
                default:
                	// Should close Torratia and play a game
                	close(gameType);
                	break;
                }
        	}
        	break;
        case TorratiaBar.MENU_REQUEST_CODE:
        	if (resultCode == RESULT_CANCELED) {
        		// Close owner
        		close();
        	}
        	break;
       default:
        	break;
       }
    }
    
    @Override
    public void onDestroy()
    {
    	close();
    	super.onDestroy();
    }
    
    public void close() {
    	close(null, false);
    }
    
    public void closeAndStartNightSleep() {
    	close(null, true);
    }
    
    public void close(Game.Type gameType) {
    	close(gameType, false);
    }
    
    public void close(Game.Type gameType, boolean goToBed) {
    	// Once closed, the onPause and onDestroy that follow send nothing more.
    	if (closed) return;
    	closed = true;
    	// Notify TorratiaService and close Torratia Alpha
    	if (interactionScene != null) {
    		interactionScene.close();
    		ScenePet pet = interactionScene.getPet();
    		if (pet != null) {
	    		// Example: positionX 240 in a 480-wide scene gives 0.5.
	    		float positionFractionX = ((float)pet.positionX)/interactionScene.sceneGetWidth();
	    		// Same frame as TorratiaAlpha.createScenePet: (y + bar) / (height + bar). This lets
	    		// the fraction be restored on the next start.
	    		float positionFractionY = ((float)interactionScene.convertHeightToScreen(pet.positionY))/interactionScene.convertHeightToScreen(interactionScene.sceneGetHeight());
	    		petState = PetStateMessage.create(pet, positionFractionX, positionFractionY);
    		}
    	}
    	// When there is no scene or pet, the state received at launch is reported unchanged.
    	TorratiaService.notifyStoppedAlpha(getApplicationContext(), petState, gameType, goToBed);
    	
    	finish();
    	// Called after finish so the exit, like the entry in onCreate, has no transition
    	// animation.
    	overridePendingTransition(0, 0);
    }
}
