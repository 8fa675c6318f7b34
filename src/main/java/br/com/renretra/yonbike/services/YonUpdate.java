/*
 * Carries a polled yon together with its tower-based position; towerLocation is null when no
 * lookup result is available.
 */
package br.com.renretra.yonbike.services;

import br.com.renretra.yonbike.model.GeolocationResponse;
import br.com.renretra.yonbike.model.Yon;

public class YonUpdate {

    public final Yon yon;
    public final GeolocationResponse towerLocation;

    YonUpdate(Yon yon, GeolocationResponse geolocationResponse) {
        this.yon = yon;
        this.towerLocation = geolocationResponse;
    }
}
