/*
 * Groups the five reply sections of a session payload: vod, archive, epg, series and info. Each
 * field is an independent plain reference that stays null until its setter runs, so callers must
 * check each section before using it.
 */
package app.iptv.model2;

public class MainData {

    private VodResponse vod;
    private ArchiveResponse archive;
    private EpgResponse epg;
    private SeriesResponse series;
    private InfoResponse info;


    public VodResponse getVod() {
        return vod;
    }

    public ArchiveResponse getArchive() {
        return archive;
    }

    public EpgResponse getEpg() {
        return epg;
    }

    public SeriesResponse getSeries() {
        return series;
    }

    public InfoResponse getInfo() {
        return info;
    }

    public void setVod(VodResponse vod) {
        this.vod = vod;
    }

    public void setArchive(ArchiveResponse archive) {
        this.archive = archive;
    }

    public void setEpg(EpgResponse epg) {
        this.epg = epg;
    }

    public void setSeries(SeriesResponse series) {
        this.series = series;
    }

    public void setInfo(InfoResponse info) {
        this.info = info;
    }


}
