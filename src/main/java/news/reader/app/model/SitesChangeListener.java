package news.reader.app.model;

/*
Told when a sync has changed the stored newspapers
 */
public interface SitesChangeListener {

    /**
     * This is called on the main thread from SyncTask.onPostExecute, after LAST_SYNC is saved.
     */
    void onSitesUpdated();
}
