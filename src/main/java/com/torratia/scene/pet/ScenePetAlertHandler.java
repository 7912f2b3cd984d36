/*
 * Tracks per-alert progress for a pet and pays out points and credits when an alert is satisfied.
 * alertMeasures holds progress for each Alert ordinal, with 1.0 meaning done, and alertPoints
 * collects the reward earned toward it. init seeds both from the database, and the alert overloads
 * then feed actions in. When a measure reaches exactly 1.0, the points are reported through
 * sceneNotifyAlertDone, and later alerts of that kind return early until init runs again.
 */
package com.torratia.scene.pet;

import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.Alert;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet.Overlay;

import java.util.Random;

public class ScenePetAlertHandler
{
    private float[] alertMeasures;
    private volatile float[] alertPoints;
    private ScenePet pet;
    private Random rand;
    
    public ScenePetAlertHandler(ScenePet pet)
    {
        alertMeasures = new float[Alert.values().length];
        alertPoints = new float[Alert.values().length];
        this.pet = pet;
        rand = new Random();
    }
    
    public void init(TorratiaDB db)
    {
        Alert[] alerts = Alert.values();
        for (int i = 0; i < alerts.length; ++i)
        {
            // Only completed stats carry over: a stored 0.8 becomes 0, so partial progress
            // restarts, and pending points are dropped.
            alertMeasures[i] = (db.alertStats[i] < 1.0f ? 0 : 1);
            alertPoints[i]   = 0;
        }
    }
    
    public boolean isHungry()
    {
        return (alertMeasures[Alert.FEED.ordinal()] < 1.0f);
    }
    
    public void alert(Alert a)
    {
        // Measure 0 means a FEED raised this way adds 5 points but no progress, while LOVE still
        // gains between 1 and 4/3 points.
        alert(a, 0, null);
    }
    
    public void alert(Alert a, float measure)
    {
        alert(a, measure, null);
    }
    
    public void alert(Alert alert, float measure, SceneObject o)
    {
        // Locks the pet so that the updates to both arrays and the overlay removal happen as one
        // step with respect to other code synchronizing on it.
        synchronized (pet)
        {
            final float currValue = alertMeasures[alert.ordinal()];
            if (currValue >= 1.0f) return;
            
            switch (alert)
            {
                case LOVE:
                    // The multiplier 1 + r/3 lies in [1, 4/3), so measure 3.5 from 0 reaches
                    // between 0.5 and about 0.67.
                    alertMeasures[alert.ordinal()] = 
                        Math.min(measure / 7.0f * (1 + (rand.nextFloat() / 3.0f)) + currValue, 
                                 1.0f);
                    alertPoints[alert.ordinal()]  +=  
                        Math.max(measure - 1.0f, 1.0f) * (1 + (rand.nextFloat() / 3.0f)); 
                    break;
                case FEED:
                    // Each measure unit fills a quarter of the bar, so measure 4 from empty
                    // completes it.
                    alertMeasures[alert.ordinal()] = (float)Math.min(currValue + measure * 0.25, 1);
                    alertPoints[alert.ordinal()]  += 5;
                    break;
                case CLEAN:
                    alertMeasures[alert.ordinal()] = 1;
                    alertPoints[alert.ordinal()]  += rand.nextFloat() * 8;
                    break;
                case WASH:
                    alertMeasures[alert.ordinal()] = 1;
                    alertPoints[alert.ordinal()]  += rand.nextFloat() * 8;
                    break;
                case COMB:
                    // Each stroke adds less than 0.66, so at least two strokes are needed from
                    // empty, and completion removes both messy-hair overlays.
                    alertMeasures[alert.ordinal()] += rand.nextFloat() * 0.66f;
                    if (alertMeasures[alert.ordinal()] >= 1.0f)
                    {
                        alertMeasures[alert.ordinal()] = 1.0f;
                        pet.removeOverlay(Overlay.HAIR_MESSY_BODY);
                        pet.removeOverlay(Overlay.HAIR_MESSY_HEAD);
                    }
                    alertPoints[alert.ordinal()]  += (rand.nextFloat() * 30);
                    break;
                case SICK:
                    alertMeasures[alert.ordinal()] = 1;
                    alertPoints[alert.ordinal()]  += (rand.nextFloat() * 30);
                    break;
                case PACIFIER:
                    alertMeasures[alert.ordinal()] = 1;
                    alertPoints[alert.ordinal()]  += (rand.nextFloat() * 5);
                    break;
                default:
            }
            
            if (alertMeasures[alert.ordinal()] == 1.0f)
            {
                // Points are truncated with a floor of 1, and credits are a random share of at
                // most half of them, also floored at 1, e.g. pts 20 with r 0.5 gives 5 credits.
                int pts = Math.max(1, (int)alertPoints[alert.ordinal()]),
                    creds = Math.max(1, (int)(pts * rand.nextFloat() / 2.0f));
                if (alert == Alert.SICK) creds = 0; // healing earns no credits
                
                // Only the points reset, and the measure stays at 1.0, which makes the early
                // return block this alert from now on.
                alertPoints[alert.ordinal()] = 0;
                
                pet.getScene().sceneNotifyAlertDone(alert, pts, creds);
            }
        }
    }
}
