package com.belbevo;

/**
 * The app at Root, joined to a GameZone stand-in that announces a web API stand-in, and logged in
 * through Login to the web API's account tester@mail.example (dyid 10001), as the payment jobs need.
 */
public class LoggedIn implements AutoCloseable
{
    StandIn web;
    StandIn gz;
    Start s;
    String port;

    public LoggedIn() throws Exception
    {
        try
        {
            web = new StandIn("WebApi.java", "--port", "0", "--account", "tester@mail.example:abcd1234");
            port = web.await("stand-in on http://127.0.0.1:(\\d+)/", 30000);
            gz = new StandIn("GameZone.java", "--name", "Living Room", "--webapi", "http://127.0.0.1:" + port + "/api/");
            s = Start.toRoot();
            s.connectAndLogIn("Living Room", "tester@mail.example", "abcd1234");
            if (await(gz, "CMD:LOGIN", 20000) == null)
            {
                throw new AssertionError("no login reached the GameZone");
            }
        }
        catch (Exception | AssertionError e)
        {
            close();
            throw e;
        }
    }

    /** What StandIn.await gives, with the app running meanwhile. */
    public String await(StandIn standIn, String regex, long ms) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + ms; ; s.waitFor(100))
        {
            String found = standIn.await(regex, 0);
            if (found != null || System.currentTimeMillis() > end)
            {
                return found;
            }
        }
    }

    @Override
    public void close()
    {
        if (gz != null)
        {
            gz.close();
        }
        if (web != null)
        {
            web.close();
        }
    }
}
