/*
 * Runs a live wallpaper whose engines hand a TorratiaWallpaper the surface size, visibility,
 * touches, home-screen offsets and taps. Other components call the static helpers, which broadcast
 * an intent whose action is this class name, a dot and an ActionType name. A Receiver, registered
 * only by non-preview engines, turns that action back into the enum and calls the matching
 * TorratiaWallpaper methods.
 */
package com.torratia.wallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.torratia.TorratiaService;
import com.torratia.ai.games.Game;
import com.torratia.alpha.PetStateMessage;

public class TorratiaWallpaperService extends WallpaperService
{
    /**
     * Each action string is this prefix plus an enum name, so the Receiver can strip the prefix
     * and use ActionType.valueOf to get the constant back.
     */
    private static final String ACTION_PREFIX = TorratiaWallpaperService.class.getName()+".";

    //======================================================================================================
    // Enumerations
    //======================================================================================================
    private static enum ActionType
    {
        ACTIVATE,
        KEEP_ALIVE,
        DEFINE,
        REFRESH_DEFINITION,
        REFRESH_PET,
        INTERACTION_START,
        SCREEN_UNLOCKED,
    }

    /**
     * Each engine owns one TorratiaWallpaper, created in onCreate and used by every later
     * callback; it also owns a Receiver only when the engine is not a preview.
     */
    public class WallpaperEngine extends Engine
    {
        private TorratiaWallpaper torratiaWallpaper;
        private Receiver receiver;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // A preview engine registers no receiver, so the broadcast helpers reach only
            // non-preview wallpapers.
            boolean preview = isPreview();
            torratiaWallpaper = new TorratiaWallpaper(getApplicationContext(), getSurfaceHolder(), preview);
            if (!preview) {
                receiver = new Receiver(torratiaWallpaper);
                IntentFilter filter = new IntentFilter();
                // Every enum constant is added to the filter, so a new constant is received
                // automatically but does nothing until the Receiver's switch has a case for it.
                for (ActionType action : ActionType.values()) filter.addAction(ACTION_PREFIX+action.toString());
                TorratiaWallpaperService.this.registerReceiver(receiver, filter);
            }
            // Without this, the engine's onTouchEvent would not receive touch events.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            torratiaWallpaper.setHomeScreenInFront(visible);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The wallpaper is marked as not in front before super runs, so it does not treat
            // itself as shown on a surface that is going away.
            torratiaWallpaper.setHomeScreenInFront(false);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            torratiaWallpaper.setDimensions(width, height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            torratiaWallpaper.onTouchEvent(event);
            super.onTouchEvent(event);
        }

        @Override
        public void onOffsetsChanged(float xOffset,
                                     float yOffset,
                                     float xOffsetStep,
                                     float yOffsetStep,
                                     int xPixelOffset,
                                     int yPixelOffset) {
            // The arguments are passed in a different order from the callback: x offset, x step, y
            // offset, y step. The pixel offsets are dropped.
            torratiaWallpaper.setHomeScreenOffset(xOffset, xOffsetStep, yOffset, yOffsetStep);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // Only the tap command is handled. Null is returned, so no result Bundle is sent even
            // when resultRequested is true.
            if (action.equals(WallpaperManager.COMMAND_TAP)) torratiaWallpaper.tapEmpty(x, y);
            return null;
        }

        @Override
        public void onDestroy() {
            // The wallpaper is stopped first. The receiver is unregistered only if this engine
            // registered one, then nulled so it cannot be unregistered twice.
            torratiaWallpaper.exitAbruptly();
            if (receiver != null) TorratiaWallpaperService.this.unregisterReceiver(receiver);
            receiver = null;
            super.onDestroy();
        }
    }

    //======================================================================================================
    // Overrides
    //======================================================================================================
    @Override
    public Engine onCreateEngine() {
        // Each engine gets its own TorratiaWallpaper, so the system's preview and live engines do
        // not share state.
        return new WallpaperEngine();
    }

    public static void keepAlive(Context context) {
        sendAction(context, ActionType.KEEP_ALIVE, new Intent());
    }

    public static void refreshDefinition(Context context, boolean reposition) {
        Intent intent = new Intent();
        // The Receiver reads this flag with getBoolean, so if it is absent, reposition counts as
        // false.
        intent.putExtra(TorratiaService.ExtraType.POSITION.toString(), reposition);
        sendAction(context, ActionType.REFRESH_DEFINITION, intent);
    }

    public static void activate(Context context) {
        sendAction(context, ActionType.ACTIVATE, new Intent());
    }

    public static void activate(Context context, PetStateMessage petState, Game.Type startGameType, boolean goToBed) {
        Intent intent = new Intent();
        petState.fillIntent(intent);
        // The game is sent as its enum ordinal and bounds-checked when received. The bed flag is
        // written only when no game is given, so the two never travel together.
        if (startGameType != null) intent.putExtra(TorratiaService.ExtraType.GAME.toString(), startGameType.ordinal());
        else intent.putExtra(TorratiaService.ExtraType.BED.toString(), goToBed);
        sendAction(context, ActionType.ACTIVATE, intent);
    }

    public static void refreshPet(Context context) {
        sendAction(context, ActionType.REFRESH_PET, new Intent());
    }

    public static void define(Context context) {
        sendAction(context, ActionType.DEFINE, new Intent());
    }

    public static void startInteraction(Context context) {
        sendAction(context,ActionType.INTERACTION_START, new Intent());
    }

    public static void screenUnlocked(Context context) {
        sendAction(context,ActionType.SCREEN_UNLOCKED, new Intent());
    }

    //======================================================================================================
    // Implementation
    //======================================================================================================
    private static void sendAction(Context context, ActionType action, Intent intent) {
        // The broadcast is implicit, so it reaches every receiver registered for this action, one
        // per non-preview engine.
        intent.setAction(ACTION_PREFIX+action.toString());
        context.sendBroadcast(intent);
    }

    //======================================================================================================
    //  Classes
    //======================================================================================================
    public static class Receiver extends BroadcastReceiver {
        private TorratiaWallpaper torratiaWallpaper;

        public Receiver(TorratiaWallpaper torratiaWallpaper) {
            this.torratiaWallpaper = torratiaWallpaper;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locking on this receiver instance makes its broadcasts run one at a time.
            synchronized(this) {
                String action = intent.getAction();
                if (action.startsWith(ACTION_PREFIX)) {
                    Bundle extras = intent.getExtras();
                    // valueOf throws IllegalArgumentException if the text after the prefix is not
                    // an ActionType name.
                    switch (ActionType.valueOf(action.substring(ACTION_PREFIX.length()))) {
                        case KEEP_ALIVE:
                            torratiaWallpaper.keepAlive();
                            break;
                        case REFRESH_DEFINITION:
                            torratiaWallpaper.refreshWallpaperDefinitions(true);
                            boolean reposition = extras != null && extras.getBoolean(TorratiaService.ExtraType.POSITION.toString());
                            // If reposition is requested and the definition exists, the pet is
                            // placed again and cell mode is turned off. Otherwise the scene is
                            // only invalidated.
                            if (reposition && torratiaWallpaper.isWallpaperDefined()) {
                                torratiaWallpaper.placePet();
                                torratiaWallpaper.setCellMode(false);
                            }
                            else torratiaWallpaper.sceneInvalidate();
                            break;
                        case REFRESH_PET:
                            torratiaWallpaper.refreshPet();
                            break;
                        case DEFINE:
                            torratiaWallpaper.setCellMode(true);
                            break;
                        case ACTIVATE:
                            // The pet is refreshed first, then placed from the sent state, or
                            // placed by default when PetStateMessage.create returns null, and only
                            // then activated.
                            torratiaWallpaper.refreshPet();
                            PetStateMessage petState = PetStateMessage.create(extras);
                            if (petState != null) torratiaWallpaper.placePet(petState);
                            else torratiaWallpaper.placePet();
                            torratiaWallpaper.activate();
                            // A game request takes priority over the bed request. An index outside
                            // the range of Game.Type values, such as -1 when the key maps to a
                            // non-int, starts no game.
                            if (extras != null && extras.containsKey(TorratiaService.ExtraType.GAME.toString())) {
                                Game.Type[] gameTypes = Game.Type.values();
                                int gameIndex = extras.getInt(TorratiaService.ExtraType.GAME.toString(), -1);
                                if (gameIndex >= 0 && gameIndex < gameTypes.length) {
                                    Game.Type gameType = gameTypes[gameIndex];
                                    torratiaWallpaper.gameStart(gameType);
                                }
                            }
                            else if (extras != null
                                    && extras.containsKey(TorratiaService.ExtraType.BED.toString())
                                    && extras.getBoolean(TorratiaService.ExtraType.BED.toString())) torratiaWallpaper.goToBed();
                            break;
                        case INTERACTION_START:
                            torratiaWallpaper.startInteraction();
                            break;
                        case SCREEN_UNLOCKED:
                            torratiaWallpaper.screenUnlocked();
                            break;
                    }
                }
            }
        }
    }
}
