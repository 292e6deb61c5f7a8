// Stand-in for the Amazon GameCircle SDK (not served by any registry): achievements' progress is
// kept in memory by id.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
    /**
     * Progress of each achievement, by id; 100 is complete.
     */
    public static final Map<String, Float> mProgress = new HashMap<String, Float>();

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete)
    {
        Float before = mProgress.get(achievementId);
        mProgress.put(achievementId, Math.max(percentComplete, before == null ? 0 : before));
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(null));
    }

    public void showAchievementsOverlay()
    {
        AmazonGamesClient.mShown.add("achievements");
    }
}
