// Stand-in for a class of the reward ad SDK, which no registry serves: once the advertising id
// request is over, it loads the offer wall page into the promotion view.
package unnamed;

public class IdfaCompleteRunnable implements Runnable {
    private final PromotionLayoutBase owner;

    public IdfaCompleteRunnable(PromotionLayoutBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.promotionWebView.loadUrl(owner.makeUrl("i"));
    }
}
