// Stand-in for Google Play services Places: the Places API entry points, with the stand-in's own
// place list (real places in Brazil) that GeoDataApi searches.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.maps.model.LatLng;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    /**
     * A concrete class here; in Play services GeoDataApi is an interface.
     */
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    /**
     * All this stub can find: its autocomplete and details requests look only in this list, where
     * Play services queries Google's place data.
     */
    static final Place[] PLACES = {
        new Place("br-sp-avenida-paulista", "Avenida Paulista",
                "Bela Vista, São Paulo - SP, Brasil", new LatLng(-23.5614, -46.6558)),
        new Place("br-sp-masp", "MASP - Museu de Arte de São Paulo",
                "Av. Paulista, 1578 - Bela Vista, São Paulo - SP, Brasil", new LatLng(-23.5615, -46.6560)),
        new Place("br-sp-parque-ibirapuera", "Parque Ibirapuera",
                "Av. Pedro Álvares Cabral - Vila Mariana, São Paulo - SP, Brasil", new LatLng(-23.5874, -46.6576)),
        new Place("br-sp-mercado-municipal", "Mercado Municipal de São Paulo",
                "R. da Cantareira, 306 - Centro, São Paulo - SP, Brasil", new LatLng(-23.5417, -46.6297)),
        new Place("br-sp-estadio-pacaembu", "Estádio do Pacaembu",
                "Praça Charles Miller - Pacaembu, São Paulo - SP, Brasil", new LatLng(-23.5475, -46.6650)),
        new Place("br-rj-praia-copacabana", "Praia de Copacabana",
                "Av. Atlântica - Copacabana, Rio de Janeiro - RJ, Brasil", new LatLng(-22.9711, -43.1822)),
        new Place("br-rj-praia-ipanema", "Praia de Ipanema",
                "Av. Vieira Souto - Ipanema, Rio de Janeiro - RJ, Brasil", new LatLng(-22.9868, -43.2050)),
        new Place("br-rj-cristo-redentor", "Cristo Redentor",
                "Parque Nacional da Tijuca - Alto da Boa Vista, Rio de Janeiro - RJ, Brasil",
                new LatLng(-22.9519, -43.2105)),
        new Place("br-rj-pao-de-acucar", "Pão de Açúcar",
                "Av. Pasteur, 520 - Urca, Rio de Janeiro - RJ, Brasil", new LatLng(-22.9487, -43.1566)),
        new Place("br-rj-estadio-maracana", "Estádio do Maracanã",
                "Av. Pres. Castelo Branco - Maracanã, Rio de Janeiro - RJ, Brasil", new LatLng(-22.9122, -43.2302)),
        new Place("br-df-praca-tres-poderes", "Praça dos Três Poderes",
                "Zona Cívico-Administrativa, Brasília - DF, Brasil", new LatLng(-15.8003, -47.8609)),
        new Place("br-pr-parque-barigui", "Parque Barigui",
                "Av. Cândido Hartmann - Bigorrilho, Curitiba - PR, Brasil", new LatLng(-25.4233, -49.3089)),
        new Place("br-ba-pelourinho", "Pelourinho",
                "Centro Histórico, Salvador - BA, Brasil", new LatLng(-12.9714, -38.5108)),
        new Place("br-rs-parque-farroupilha", "Parque Farroupilha (Redenção)",
                "Av. Osvaldo Aranha - Farroupilha, Porto Alegre - RS, Brasil", new LatLng(-30.0384, -51.2160)),
    };

    private Places() {
    }
}
