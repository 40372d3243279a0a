package obtalio.github.relatorioccb.model;

// um país, estado ou cidade com o total de igrejas (estatísticas)
public class State {

    private String name;
    private int id;
    private int count;

    public State(String name, int id, int count) {
        this.name = name;
        this.id = id;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}
