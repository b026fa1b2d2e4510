package unnamed;

final class SoftKeyHandler implements SoftKeyListener {

    private final MapManager screen;

    SoftKeyHandler(MapManager screen) {
        this.screen = screen;
    }

    /**
     * Code -6 saves the map data before switching to scene 3; -7 only closes the panel.
     */
    public final void handleSoftKey(int keyCode) {
        if (keyCode == -6) {
            MapManager.setPaused(this.screen, false);
            MapManager.setIndex(this.screen, 0);
            RecordStore.save(this.screen.mapData);
            MapManager.getController(this.screen).setScene(3);
            UiHelper.panel.visible = false;
        } else if (keyCode == -7) {
            UiHelper.panel.visible = false;
        }
    }
}
