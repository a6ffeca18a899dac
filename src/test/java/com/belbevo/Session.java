package com.belbevo;

import com.belbevo.Framework.Config;
import com.belbevo.Framework.Tool;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.RuntimeEnvironment;

/** Steps the account tests share: the two stand-ins, connecting, logging in and the account menu. */
class Session
{
    /** Drags the account slide unlock of the lobby layout (see lobby) to its end. */
    static final String SLIDE_TO_ACCOUNT = "drag 36 290 280 290";

    /** The web API stand-in on a free port, with these verified accounts (id:password). */
    static StandIn webApi(String... accounts) throws Exception
    {
        String[] args = new String[2 + 2 * accounts.length];
        args[0] = "--port";
        args[1] = "0";
        for (int i = 0; i < accounts.length; i++)
        {
            args[2 + 2 * i] = "--account";
            args[3 + 2 * i] = accounts[i];
        }
        StandIn web = new StandIn("WebApi.java", args);
        web.await("WebApi stand-in on", 60000);
        return web;
    }

    /** The stand-in's address, http://127.0.0.1:PORT/ */
    static String base(StandIn web) throws Exception
    {
        return web.await("on (http://127\\.0\\.0\\.1:\\d+/)", 0);
    }

    /** The GameZone stand-in announcing the web API stand-in. */
    static StandIn gameZone(StandIn web) throws Exception
    {
        return new StandIn("GameZone.java", "--name", "Living Room", "--webapi", base(web));
    }

    /**
     * Starts the app and connects to the GameZone, up to Login. Root checks the phone's address
     * ten seconds after it opens; without one (an isolated test network) it shows a dialog, which
     * is closed here so that it does not come up over a later dialog.
     */
    static Start connect() throws Exception
    {
        Start s = Start.toRoot();
        long rootOpened = System.currentTimeMillis();
        s.until("Living Room", 15000);
        s.exec("item mainListView 0");
        s.until("== Login", 20000);
        s.waitFor(Math.max(0, rootOpened + 10500 - System.currentTimeMillis()));
        if (s.screen().contains("no network address"))
        {
            s.exec("dialog OK");
        }
        return s;
    }

    /**
     * The GameZone shows its lobby (module 7, scene 1), whose layout has a slide unlock of id 9999:
     * the controller answers that one itself by opening its account menu
     * (RootMainView.onTriggerSlideUnlock). The phone has the module's files from an earlier session.
     */
    static void lobby(Start s, StandIn gz) throws Exception
    {
        Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("7_0_1");
        Files.createDirectories(dir);
        Files.write(dir.resolve("ConfigureUI.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ConfigureUI id=\"Lobby\" version=\"1.0\">\n"
                + "  <UIScene id=\"1\" name=\"Lobby\" mainview_id=\"1\" portrait_screen=\"1\"/>\n"
                + "  <UIMainView id=\"1\" name=\"Lobby\" width=\"640\" height=\"960\">\n"
                + "    <UISlideUnlock id=\"9999\" name=\"Account\" x=\"40\" y=\"560\" width=\"560\" height=\"120\"\n"
                + "                   normalSrc=\"handle.png\" pressSrc=\"handle.png\" unlockLength=\"300\" endLength=\"440\"/>\n"
                + "  </UIMainView>\n"
                + "</ConfigureUI>\n").getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("res", "drawable", "icon_person.png"), dir.resolve("handle.png"), StandardCopyOption.REPLACE_EXISTING);
        gz.send("module " + dir + " 7");
        gz.await("LOAD_MODULE_RESULT result=0", 20000);
        gz.send("view 1 1");
        gz.await("SET_VIEW_RESULT result=0", 20000);
        s.waitFor(300);
    }

    /** An account registered earlier (not on this phone), not yet verified; returns its verification code. */
    static String registered(StandIn web, String id, String password) throws Exception
    {
        String md5 = Tool.md5(password);
        get(web, "v003/accountCreateNew?acctype=1&username=" + id + "&password=" + md5
                + "&sign=" + Tool.md5("1" + id + md5 + Config.MD5_SIGN_KEY));
        return web.await("CODE " + id + " ACM_Register (\\d{6})", 10000);
    }

    /** A GET to the web API stand-in, as another client of the service would make it. */
    static String get(StandIn web, String call) throws Exception
    {
        try (InputStream in = new URL(base(web) + "api/" + call).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
