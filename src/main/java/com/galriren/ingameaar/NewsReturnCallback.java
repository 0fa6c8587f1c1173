/*
 * Continues ingameClass's start-up after the news screen, either ending the flow with the stored
 * server message or running the login check.
 */
package com.galriren.ingameaar;

class NewsReturnCallback implements ingame_cb {
    final OpenStatusCallback openStatus;
    final String afterOpenNews;

    NewsReturnCallback(OpenStatusCallback openStatus, String afterOpenNews) {
        this.openStatus = openStatus;
        this.afterOpenNews = afterOpenNews;
    }

    @Override
    public void onComplete(String result) {
        // Puts the caller's callback back in place of this one so that later login results reach
        // the caller.
        this.openStatus.owner.mingame_cb = this.openStatus.callback;
        // Null or "ok" means there is no message to report, so start-up carries on to checkLogin.
        if (this.afterOpenNews != null && !this.afterOpenNews.equals("ok")) {
            this.openStatus.callback.onComplete(this.afterOpenNews);
        } else {
            this.openStatus.owner.checkLogin(this.openStatus.context);
        }
    }
}
