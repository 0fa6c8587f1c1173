package com.galriren.ingameaar;

class NewsReturnCallback implements ingame_cb {
    final OpenStatusCallback outer;
    final String afterOpenNews;

    NewsReturnCallback(OpenStatusCallback outer, String afterOpenNews) {
        this.outer = outer;
        this.afterOpenNews = afterOpenNews;
    }

    @Override
    public void onComplete(String result) {
        this.outer.owner.mingame_cb = this.outer.callback;
        if (this.afterOpenNews != null && !this.afterOpenNews.equals("ok")) {
            this.outer.callback.onComplete(this.afterOpenNews);
        } else {
            this.outer.owner.checkLogin(this.outer.context);
        }
    }
}
