package com.dorrovo.v3x;

import android.content.Context;

import com.dorrovo.v3x.cloud.playjam.PlayJamBackupData;
import com.dorrovo.v3x.game.playjam.PlayJamGameImpl;
import com.playjam.gamestick.databaseinterfaceservice.GameStickService;
import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;

import java.io.InputStream;

/**
 * The connection to the PlayJam service on a GameStick. The backends call it through mService,
 * and each answer of the service is handed to the game backend or the save data that AppActivity
 * created.
 */
public class PlayJamServices implements GameStickService.Listener
{
    public static GameStickService mService;

    private final PlayJamGameImpl mGame;
    private final PlayJamBackupData mBackupData;

    private PlayJamServices(PlayJamGameImpl game, PlayJamBackupData backupData)
    {
        mGame = game;
        mBackupData = backupData;
    }

    public static void setup(Context context, PlayJamGameImpl game, PlayJamBackupData backupData)
    {
        mService = new GameStickService(context, new PlayJamServices(game, backupData));
    }

    @Override
    public void LeaderBoard_GetTop50_Response(LeaderboardData result)
    {
        mGame.LeaderBoard_GetTop50_Response(result);
    }

    @Override
    public void LeaderBoard_GetNearest_Response(LeaderboardData result)
    {
        mGame.LeaderBoard_GetNearest_Response(result);
    }

    @Override
    public void LeaderBoard_GetRange_Response(LeaderboardData result)
    {
        mGame.LeaderBoard_GetRange_Response(result);
    }

    @Override
    public void Game_LoadState_Response(InputStream response)
    {
        mBackupData.Game_LoadState_Response(response);
    }

    @Override
    public void Game_SaveState_Response()
    {
        mBackupData.Game_SaveState_Response();
    }
}
