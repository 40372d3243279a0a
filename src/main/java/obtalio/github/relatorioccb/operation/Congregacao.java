/*
 * Carries one congregation row in memory. The Cursor constructor copies the current row column by
 * column into fields, turning text flags into booleans. The no-argument constructor leaves fields
 * at their defaults for setters to fill. HistoryChurch reads the neighborhood and the four
 * external ids from an instance. The cursor must already point at a row, and it is neither moved
 * nor closed here.
 */
package obtalio.github.relatorioccb.operation;

import android.database.Cursor;

// uma linha da tabela congregacoes
public class Congregacao {

    /**
     * Primary key from column 0. HistoryChurch does not copy it and keeps only the external ids.
     */
    private int id;
    private String bairro;
    private String endereco;
    private String numero;
    private int cidade_id;
    private String complemento;
    private String cep;
    private String caixa_postal;
    private String telefone;
    private String cultos;
    private String rjm;
    private String ensaio;
    private String anciao;
    private String diacono;
    private String cooperador;
    private String cooperadorJm;
    private String encarregado;
    private String regional;
    /**
     * central, tsda, parking and visitada are held as text flags in the row, and the Cursor
     * constructor turns them into booleans.
     */
    private boolean central;
    private boolean tsda;
    private boolean parking;
    /**
     * Habitation type id. HabitationType.habitationTypeName maps 1 to 4 to a name and any other
     * value, 0 included, to "Não informado".
     */
    private int propriedades;
    private int situation;
    private int locality;
    private String atualizacao;
    private boolean visitada;
    private int id_ccbapps;
    private int id_canticos;
    private String id_ondecongregar;
    private int id_ccbhinos;
    /**
     * latitude, longitude and precision are filled only by the Cursor constructor. They have no
     * setters, so an instance built empty keeps them at 0.
     */
    private double latitude;
    private double longitude;
    private int precision;

    /**
     * Leaves every field at its Java default (null, 0 or false) until setters run.
     */
    public Congregacao() {
    }

    // lida por índice: "select *" com joins repete _id e _nome, e só as primeiras colunas são de congregacoes
    public Congregacao(Cursor cursor) {
        // Reads the row the cursor currently points at, so the caller must position it first.
        // Reading an index beyond the cursor's columns throws, so the query must return at least
        // 34 columns in exactly this order.
        this.id = cursor.getInt(0);
        this.bairro = cursor.getString(1);
        this.endereco = cursor.getString(2);
        this.numero = cursor.getString(3);
        this.cidade_id = cursor.getInt(4);
        this.complemento = cursor.getString(5);
        this.cep = cursor.getString(6);
        this.caixa_postal = cursor.getString(7);
        this.telefone = cursor.getString(8);
        this.cultos = cursor.getString(9);
        this.rjm = cursor.getString(10);
        this.ensaio = cursor.getString(11);
        this.anciao = cursor.getString(12);
        this.diacono = cursor.getString(13);
        this.cooperador = cursor.getString(14);
        this.cooperadorJm = cursor.getString(15);
        this.encarregado = cursor.getString(16);
        this.regional = cursor.getString(17);
        // Only the exact text "t" counts as true. "T", "1", "true" or a null column all give
        // false, and calling equals on the literal keeps a null from throwing.
        this.central = "t".equals(cursor.getString(18));
        this.tsda = "t".equals(cursor.getString(19));
        this.parking = "t".equals(cursor.getString(20));
        this.propriedades = cursor.getInt(21);
        this.situation = cursor.getInt(22);
        this.locality = cursor.getInt(23);
        // atualizacao stays the raw string from column 24 and is not parsed.
        this.atualizacao = cursor.getString(24);
        this.visitada = "t".equals(cursor.getString(25));
        // Index 26 is not read, so after visitada at 25 the external ids start at 27. Shifting the
        // query's columns would misplace every field from here on.
        this.id_ccbapps = cursor.getInt(27);
        this.id_canticos = cursor.getInt(28);
        // This external id is read as text, unlike the three integer ids around it.
        this.id_ondecongregar = cursor.getString(29);
        this.id_ccbhinos = cursor.getInt(30);
        // Coordinates are read as doubles, and precision at index 33 is the last column used.
        this.latitude = cursor.getDouble(31);
        this.longitude = cursor.getDouble(32);
        this.precision = cursor.getInt(33);
    }

    /**
     * The getters and setters below pass values straight through, with no checks or conversion.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public int getCidade_id() {
        return cidade_id;
    }

    public void setCidade_id(int cidade_id) {
        this.cidade_id = cidade_id;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getCaixa_postal() {
        return caixa_postal;
    }

    public void setCaixa_postal(String caixa_postal) {
        this.caixa_postal = caixa_postal;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCultos() {
        return cultos;
    }

    public void setCultos(String cultos) {
        this.cultos = cultos;
    }

    public String getRjm() {
        return rjm;
    }

    public void setRjm(String rjm) {
        this.rjm = rjm;
    }

    public String getEnsaio() {
        return ensaio;
    }

    public void setEnsaio(String ensaio) {
        this.ensaio = ensaio;
    }

    public String getAnciao() {
        return anciao;
    }

    public void setAnciao(String anciao) {
        this.anciao = anciao;
    }

    public String getDiacono() {
        return diacono;
    }

    public void setDiacono(String diacono) {
        this.diacono = diacono;
    }

    public String getCooperador() {
        return cooperador;
    }

    public void setCooperador(String cooperador) {
        this.cooperador = cooperador;
    }

    public String getCooperadorJm() {
        return cooperadorJm;
    }

    public void setCooperadorJm(String cooperadorJm) {
        this.cooperadorJm = cooperadorJm;
    }

    public String getEncarregado() {
        return encarregado;
    }

    public void setEncarregado(String encarregado) {
        this.encarregado = encarregado;
    }

    public String getRegional() {
        return regional;
    }

    public void setRegional(String regional) {
        this.regional = regional;
    }

    public boolean isCentral() {
        return central;
    }

    public void setCentral(boolean central) {
        this.central = central;
    }

    public boolean isTsda() {
        return tsda;
    }

    public void setTsda(boolean tsda) {
        this.tsda = tsda;
    }

    public boolean isParking() {
        return parking;
    }

    public void setParking(boolean parking) {
        this.parking = parking;
    }

    public int getPropriedades() {
        return propriedades;
    }

    public void setPropriedades(int propriedades) {
        this.propriedades = propriedades;
    }

    public int getSituation() {
        return situation;
    }

    public void setSituation(int situation) {
        this.situation = situation;
    }

    public int getLocality() {
        return locality;
    }

    public void setLocality(int locality) {
        this.locality = locality;
    }

    public String getAtualizacao() {
        return atualizacao;
    }

    public void setAtualizacao(String atualizacao) {
        this.atualizacao = atualizacao;
    }

    public boolean isVisitada() {
        return visitada;
    }

    public void setVisitada(boolean visitada) {
        this.visitada = visitada;
    }

    public int getId_ccbapps() {
        return id_ccbapps;
    }

    public void setId_ccbapps(int id_ccbapps) {
        this.id_ccbapps = id_ccbapps;
    }

    public int getId_canticos() {
        return id_canticos;
    }

    public void setId_canticos(int id_canticos) {
        this.id_canticos = id_canticos;
    }

    public String getId_ondecongregar() {
        return id_ondecongregar;
    }

    public void setId_ondecongregar(String id_ondecongregar) {
        this.id_ondecongregar = id_ondecongregar;
    }

    public int getId_ccbhinos() {
        return id_ccbhinos;
    }

    public void setId_ccbhinos(int id_ccbhinos) {
        this.id_ccbhinos = id_ccbhinos;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPrecision() {
        return precision;
    }
}
