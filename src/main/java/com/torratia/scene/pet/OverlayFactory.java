/*
 * Builds the overlays a ScenePet draws on top of itself: collars, caps, ribbons, messy-hair
 * patches and chew items. Each public method loads art through pet.getBitmap and, for accessories,
 * passes it to ColorFilterGenerator.bitmapToColor with the art's base color and the requested
 * AccesoryColor. It then wraps the result in a DrawableDigest and hands it to a DrawableInfoPet or
 * DrawableInfoChew. A DrawableInfoPet gets a default fraction pair from its constructor, then
 * per-DrawState overrides through setFractions, setInvisible or the lay-back calls. The class
 * keeps no state, so each call builds new info objects.
 */
package com.torratia.scene.pet;

import android.graphics.Bitmap;

import com.torratia.R;
import com.torratia.TorratiaDB.AccesoryColor;
import com.torratia.TorratiaDB.CapType;
import com.torratia.TorratiaDB.CollarType;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.pet.ScenePet.DrawState;
import com.torratia.ui.ColorFilterGenerator;

public class OverlayFactory
{
    /**
     * front picks the front-facing or back-facing art set, and type picks the art and its base
     * color (GEM art uses red, the others yellow), which bitmapToColor then maps onto col.
     */
    public static DrawableInfoPet getCollar(ScenePet pet, boolean front, 
                                            CollarType type, AccesoryColor col)
    {
        AccesoryColor origColor;
        // main, right (-1 if none), walkback
        int[] ids;
        // On the back side the walk-back slot repeats the back drawable, and the default type
        // reuses collar_front as its walk-back image.
        switch (type)
        {
            case GOLD:
                origColor = AccesoryColor.YELLOW;
                ids = (front ? new int[]{R.drawable.collar2_front,
                                         -1,
                                         R.drawable.collar2_walkback}
                             : new int[]{R.drawable.collar2_back,
                                         -1,
                                         R.drawable.collar2_back});
                break;
            case HOOD:
                origColor = AccesoryColor.YELLOW;
                ids = (front ? new int[]{R.drawable.collar2s_front,
                                         R.drawable.collar2s_front_right,
                                         R.drawable.collar2_walkback}
                             : new int[]{R.drawable.collar2_back,
                                         -1,
                                         R.drawable.collar2_back});
                break;
            case GEM:
                origColor = AccesoryColor.RED;
                ids = (front ? new int[]{R.drawable.collar3_front,
                                         -1,
                                         R.drawable.collar3_walkback}
                             : new int[]{R.drawable.collar3_back,
                                         -1,
                                         R.drawable.collar3_back});
                break;
            default:
                origColor = AccesoryColor.YELLOW;
                ids = (front ? new int[]{R.drawable.collar_front,
                                         -1,
                                         R.drawable.collar_front}
                             : new int[]{R.drawable.collar_back,
                                         -1,
                                         R.drawable.collar_back});
        }
        // Slots marked -1 leave a null bitmap, which the next step uses to choose between a
        // one-bitmap and a two-bitmap digest.
        Bitmap bmps[] = new Bitmap[ids.length];
        for (int i = 0; i < bmps.length; i++)
            if (ids[i] != -1)
                bmps[i] = ColorFilterGenerator.bitmapToColor(pet.getBitmap(ids[i]), origColor, col);
        
        // Only HOOD with front set fills slot 1: it combines collar2s_front and
        // collar2s_front_right into one digest, while GOLD front leaves bmps[1] null and gets a
        // single-bitmap digest.
        DrawableDigest main = (bmps[1] != null ? new DrawableDigest(bmps[0], bmps[1])
                                               : new DrawableDigest(bmps[0]));
        // Attached to pet.head with default fractions 0.64/0.38, which the calls below override
        // for individual states.
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.head, 0.64f, 0.38f, main);
        df.setFractions(DrawState.STRETCH, 0.50f, 0.45f);
        df.setFractions(DrawState.SIT, 0.60f, 0.38f);
        // MOVE_BACK also swaps in the walk-back bitmap from slot 2 in place of the main digest.
        df.setFractions(DrawState.MOVE_BACK, 0.72f, 0.408f, new DrawableDigest(bmps[2]));
        df.setFractions(DrawState.PET, 0.5f, 0.443f);
        df.setRotateLayBack();
        df.setFractions(DrawState.EAT, 0.767f, 0.50f);
        // GOLD and HOOD share one set of DRAG, LAY and LAY_BACK positions, and GEM and the default
        // collar share another, e.g. LAY at 0.661/0.355 instead of 0.6/0.455.
        switch (type)
        {
            case GOLD:
            case HOOD:
                df.setFractions(DrawState.DRAG, 0.59f, 0.437f);
                df.setFractions(DrawState.LAY, 0.6f, 0.455f);
                df.setFractions(DrawState.LAY_BACK, 0.917f, 0.50f);
                break;
            default:
                df.setFractions(DrawState.DRAG, 0.673f, 0.437f);
                df.setFractions(DrawState.LAY, 0.661f, 0.355f);
                df.setFractions(DrawState.LAY_BACK, 0.867f, 0.50f);
        }
        return df;
    }
    
    /**
     * Head half of the messy-hair look: the loop hides it in every DrawState except WAIT and SIT,
     * which keep the constructor's default placement.
     */
    public static DrawableInfoPet getHairMessyHead(ScenePet pet)
    {
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.head, R.drawable.head_comb_overlay);
        for (DrawState ds : DrawState.values())
        {
            switch (ds)
            {
                case WAIT:
                case SIT:
                    break;
                default:
                    df.setInvisible(ds);
                    break;
            }
        }
        return df;
    }
    
    /**
     * Body half of the messy-hair look, attached to pet.d. WAIT and EAT keep the default
     * placement, six states get their own fractions, and every other state is hidden.
     */
    public static DrawableInfoPet getHairMessyBody(ScenePet pet)
    {
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.d, R.drawable.body_comb_overlay);
        for (DrawState ds : DrawState.values())
        {
            switch (ds)
            {
                case WAIT:
                case EAT:
                    break;
                case MOVE_BACK:
                    df.setFractions(ds, 0.50f, 0.20f);
                    break;
                case LAY:
                    df.setFractions(ds, 0.60f, 0.40f);
                    break;
                case LAY_BACK:
                    df.setFractions(ds, 0.50f, 0.20f);
                    break;
                case STRETCH:
                case PET:
                    df.setFractions(ds, 0.80f, 0.50f);
                    break;
                case DRAG:
                    df.setFractions(ds, 0.35f, 0.50f);
                    break;
                default:
                    df.setInvisible(ds);
                    break;
            }
        }
        return df;
    }
    
    /**
     * COOL selects the rapper cap art, and any other CapType uses the plain cap. Each branch
     * places its states as offsets from its default pair sitx/sity, e.g. for COOL, LAY is
     * (0.70-0.10, 0.82-0.15) = (0.60, 0.67).
     */
    public static DrawableInfoPet getCap(ScenePet pet, CapType capType, AccesoryColor col)
    {
        DrawableInfoPet df;
        if (capType == CapType.COOL)
        {
            float sitx = 0.70f, sity = 0.82f;
            df = new DrawableInfoPet(pet, pet.head, sitx, sity,
                                     getCapDigest(pet, R.drawable.cap_rapper, col));
            // MOVE_BACK shows separate back-view art, recolored the same way as the main image.
            df.setFractions(DrawState.MOVE_BACK, sitx, sity - 0.10f, 
                            getCapDigest(pet, R.drawable.cap_rapper_back, col));            
            df.setFractions(DrawState.DRAG, sitx - 0.05f, sity);
            
            df.setFractions(DrawState.PET, sitx - 0.15f, sity);
            
            df.setFractions(DrawState.LAY, sitx - 0.10f, sity - 0.15f);
            // COOL handles LAY_BACK with a flipped drawable, whereas the plain cap calls
            // setRotateLayBack before setting its LAY_BACK position.
            df.setFractionsFlippedDrawable(DrawState.LAY_BACK, sitx - 0.13f, sity);            
        }
        else
        {
            float sitx = 0.40f, sity = 0.85f;
            df = new DrawableInfoPet(pet, pet.head, sitx, sity, 
                                     getCapDigest(pet, R.drawable.cap, col));
            df.setFractions(DrawState.MOVE_BACK, sitx, sity - 0.05f, 
                            getCapDigest(pet, R.drawable.cap_back, col));            
            // For the plain cap, DRAG lands at (0.33, 0.88) and PET at (0.28, 0.83).
            df.setFractions(DrawState.DRAG, sitx - 0.07f, sity  + 0.03f);
            
            df.setFractions(DrawState.PET, sitx - 0.12f, sity - 0.02f);
            
            df.setFractions(DrawState.LAY, sitx, sity-0.07f);
            df.setRotateLayBack();
            df.setFractions(DrawState.LAY_BACK, sitx + 0.10f, sity);    
        }
        return df;        
    }
    
    /**
     * The cap art uses blue as its base color, so BLUE is the source color mapped onto col.
     */
    private static DrawableDigest getCapDigest(ScenePet pet, int id, AccesoryColor col)
    {
        Bitmap bmp = pet.getBitmap(id);
        bmp = ColorFilterGenerator.bitmapToColor(bmp, AccesoryColor.BLUE, col);
        return new DrawableDigest(bmp);
    }
    
    /**
     * The ribbon art uses red as its base color, and each of the three ribbon builders calls this
     * separately for its own digest.
     */
    private static DrawableDigest getRibbonDigest(ScenePet pet, AccesoryColor col)
    {
        Bitmap bmp = pet.getBitmap(R.drawable.ribbon);
        bmp = ColorFilterGenerator.bitmapToColor(bmp, AccesoryColor.RED, col);
        return new DrawableDigest(bmp);
    }
    
    /**
     * The left ribbon moves for LAY, LAY_BACK and MOVE_BACK. While moving back it goes to x 0.85,
     * the x the right ribbon uses by default.
     */
    public static DrawableInfoPet getRibbonLeft(ScenePet pet, AccesoryColor col)
    {
        float sitx = 0.15f, sity = 0.75f;
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.head, sitx, sity, 
                                                 getRibbonDigest(pet, col));
        df.setFractions(DrawState.LAY, 0.30f, sity);
        df.setFractions(DrawState.LAY_BACK, 0.50f, 0.45f);
        df.setFractions(DrawState.MOVE_BACK, 0.85f, sity);
        return df;        
    }
    
    /**
     * The middle ribbon keeps x 0.50 in every state it overrides and moves only vertically, to
     * 0.40 for LAY_BACK and 0.95 for DRAG.
     */
    public static DrawableInfoPet getRibbonMiddle(ScenePet pet, AccesoryColor col)
    {
        float sitx = 0.50f, sity = 0.92f;
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.head, sitx, sity, 
                                                 getRibbonDigest(pet, col));
        df.setFractions(DrawState.LAY_BACK, sitx, 0.40f);
        df.setFractions(DrawState.DRAG, sitx, 0.95f);
        return df;        
    }
    
    /**
     * The right ribbon mirrors the left one: it shifts to x 0.45 while moving back and to
     * 0.55/0.15 in LAY_BACK.
     */
    public static DrawableInfoPet getRibbonRight(ScenePet pet, AccesoryColor col)
    {
        float sitx = 0.85f, sity = 0.75f;
        DrawableInfoPet df = new DrawableInfoPet(pet, pet.head, sitx, sity, 
                                                 getRibbonDigest(pet, col));
        df.setFractions(DrawState.PET, 0.65f, sity - 0.10f);
        df.setFractions(DrawState.LAY, 0.70f, sity);
        df.setFractions(DrawState.LAY_BACK, 0.55f, 0.15f);
        df.setFractions(DrawState.MOVE_BACK, 0.45f, sity - 0.05f);
        return df;
    }
    
    /**
     * Chew items are not recolored, and the digest goes straight into a DrawableInfoChew.
     */
    public static DrawableInfoChew getPacifier(ScenePet pet)
    {
        DrawableDigest dg = new DrawableDigest(pet.getBitmap(R.drawable.pacifier));
        return new DrawableInfoChew(pet, dg);
    }
    
    public static DrawableInfoChew getBottle(ScenePet pet)
    {
        DrawableDigest dg = new DrawableDigest(pet.getBitmap(R.drawable.bottle_pacifier));
        return new DrawableInfoChew(pet, dg);
    }
}
