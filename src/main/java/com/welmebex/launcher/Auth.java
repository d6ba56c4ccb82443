package com.welmebex.launcher;

/** What the game is started with for the signed-in player. */
final class Auth {
    private Auth() {}

    record Account(String name, String uuid, String accessToken, String xuid, String userType) {
        /** A Microsoft sign-in; the game calls that user type "msa". */
        static Account of(MsAuth.Session s) {
            return new Account(s.name(), s.uuid(), s.mcToken(), s.xuid(), "msa");
        }
    }
}
