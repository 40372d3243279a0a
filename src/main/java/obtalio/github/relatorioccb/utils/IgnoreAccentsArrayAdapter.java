package obtalio.github.relatorioccb.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter like ArrayAdapter whose filter matches a prefix while ignoring case and accents. The
 * prefix can match the whole text or any space-separated word.
 */
@SuppressWarnings("unchecked")
public class IgnoreAccentsArrayAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Contexto que este adaptador está sendo usado.
     */
    private Context         mContext;

    /**
     * Resource inflacionamento layout.
     */
    private int             mResource;

    /**
     * Resource Inflação do layout quando a visualização está obtendo inflado.
     */
    private int             mDropDownResource;

    private LayoutInflater  mInflater;

    /**
     * Conteúdo do adaptador.
     */
    private List<T>         mObjects;

    /**
     * Guards mOriginalValues between UI-thread edits and the filter's background thread.
     */
    private final Object    mLock = new Object();

    // Campo de ID a partir do qual obter a String.
    private int             mFieldId = 0;

    private boolean         mNotifyOnChange = true;

    /**
     * Stays null until the first filtering. From then on it holds the full list and mObjects holds
     * only the filtered view, so edits go here and show up only after the next filtering.
     */
    private ArrayList<T>    mOriginalValues;
    private HRArrayFilter   mFilter;

    /**
     * O método deste método inicializa esta instância.
     *
     * @param context O atual contexto da aplicação.
     * @param resource O resource da view.
     * @param textViewResourceId O resource do ID do TextView.
     * @param objects Os Objetos que representam o conteúdo.
     */
    public IgnoreAccentsArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        init(context, resource, textViewResourceId, objects);
    }

    public IgnoreAccentsArrayAdapter(Context context, int resource) {
        init(context, resource, 0, new ArrayList<T>());
    }

    public IgnoreAccentsArrayAdapter(Context context, int resource, int textViewResourceId) {
        init(context, resource, textViewResourceId, new ArrayList<T>());
    }

    public IgnoreAccentsArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        // Arrays.asList gives a fixed-size list backed by the array. Until the first filtering,
        // add, insert, remove and clear on such an instance throw UnsupportedOperationException.
        init(context, resource, textViewResourceId, Arrays.asList(objects));
    }

    public IgnoreAccentsArrayAdapter(Context context, int resource, List<T> objects) {
        init(context, resource, 0, objects);
    }

    public IgnoreAccentsArrayAdapter(Context context, int resource, T[] objects) {
        init(context, resource, 0, Arrays.asList(objects));
    }

    /**
     * Adiciona o objeto passado ao final da lista.
     */
    public void add(T object) {
        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.add(object);
                if (mNotifyOnChange) notifyDataSetChanged();
            }
        } else {
            mObjects.add(object);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    /**
     * Insere o objeto especificado na posição especificada.
     */
    public void insert(T object, int index) {
        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.add(index, object);
                if (mNotifyOnChange) notifyDataSetChanged();
            }
        } else {
            mObjects.add(index, object);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    /**
     * Remove o objeto especificado do array.
     */
    public void remove(T object) {
        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.remove(object);
            }
        } else {
            mObjects.remove(object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Elimina todos os elementos da lista.
     */
    public void clear() {
        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.clear();
            }
        } else {
            mObjects.clear();
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Classifica o conteúdo desta lista usando o comparador fornecido de pedidos.
     */
    public void sort(Comparator<? super T> comparator) {
        // Sorts mObjects only. After a filtering that is the filtered view, and the full list
        // keeps its order.
        Collections.sort(mObjects, comparator);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notification turns auto-notify back on, so setNotifyOnChange(false) lasts only until
        // the next notifyDataSetChanged.
        mNotifyOnChange = true;
    }

    /**
     * Controla se {@link #notifyDataSetChanged()} é chamado automaticamente
     * quando {@link #add(Object)}, {@link #insert(Object, int)}, {@link #remove(Object)}, {@link #clear()}
     * ou {@link #sort(java.util.Comparator)} é chamado.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = mDropDownResource = resource;
        // The caller's list is kept, not copied, so outside changes to it show up here.
        mObjects = objects;
        mFieldId = textViewResourceId;
    }

    /**
     * Retorna o contexto associado com este array adaptador.
     * O contexto é usado para criar views a partir do recurso passou para o
     * construtor.
     */
    public Context getContext() {
        return mContext;
    }

    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Retorna a posição deste objeto especificado na matriz.
     */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    /**
     * The position doubles as the id, so ids change whenever filtering changes the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    /**
     * @param position A posição do objeto desejado no conjunto de dados.
     * @param convertView A view antiga para reutilizar, se possível.
     * @param parent O view pai ao qual chamamos este transform.
     * @param resource O recurso utilizado para calcular a visão.
     * @return A view com o texto do item na posição indicada.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // mFieldId 0 means the layout root itself must be a TextView. Any other root ends in
            // IllegalStateException.
            if (mFieldId == 0) {
                //  Se nenhum ID fornecido, assumir que a view inteira é o TextView
                text = (TextView) view;
            } else {
                text = view.findViewById(mFieldId);
            }
        } catch(ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // The displayed text is toString(), the same text the filter matches against.
        text.setText(item.toString());

        return view;
    }

    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /**
     * Cria um novo ArrayAdapter a partir dos itens de um texto dado de recursos de array.
     *
     */
    public static IgnoreAccentsArrayAdapter<CharSequence> createFromResource(Context context, int textArrayResId, int textViewResId) {
        CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
        return new IgnoreAccentsArrayAdapter<CharSequence>(context, textViewResId, strings);
    }

    @Override
    public HRArrayFilter getFilter() {
        if (mFilter == null) {
            mFilter = new HRArrayFilter();
        }
        return mFilter;
    }

    /** Returns a copy of s with accents stripped (if possible) */
    private static String stripAccents(String s) {
        // NFD splits accented letters into a base letter plus a combining mark, and the regex
        // drops the marks. "São José" becomes "Sao Jose".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]" ,"");
    }

    /**
     * <p>Uma classe de filtro correspondente aos pedidos, a fim de realizar uma filtragem eficiente
     * em uma lista de dados. Ao chamar {@link android.widget.Filter # filtro de filtro (CharSequence)},
     * este faz funcionar no background
     * thread uma pesquisa no array de conteúdo original para encontrar qualquer objeto cujo, através do
     * método {@link Object#toString()},
     * começos com o prefixo dado, do método {@link android.widget.Filter # filtro de prefixo (CharSequence)}.
     * </p>
     *
     * Dados os objetos e as strings com e sem acentos foram utilizados para gerar
     * listas que serão utilizadas para exibição.
     *
     */
    @SuppressLint("DefaultLocale")
    private class HRArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filtering snapshots the current items as the full list. Every later
            // filtering starts from that snapshot, never from the filtered mObjects.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<>(mObjects);
                }
            }

            // An empty or null prefix restores a copy of the full list.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<T> list = new ArrayList<>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Lower-cases with the default locale. The prefix "sao" matches "São Paulo"
                // through the accent-stripped comparison.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<T> values;
                synchronized (mLock) {
                    // The copy is taken under the lock and the loop runs without it, so UI-thread
                    // edits during filtering do not disturb the iteration.
                    values = new ArrayList<>(mOriginalValues);
                }
                int count = values.size();

                ArrayList<T> newValues = new ArrayList<>(count);
                ArrayList<T> secondList = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    String valueText = value.toString().toLowerCase();
                    String valueTextWithoutAccents = stripAccents(valueText);
                    String prefixTextWithoutAccents = stripAccents(prefixString);

                    // Primeiro ponto de procurar String originais e outras palavras originais
                    if (valueText.startsWith(prefixString) || valueTextWithoutAccents.startsWith(prefixTextWithoutAccents)) {
                        newValues.add(value);

                    } else {
                        // Em segundo lugar, verifique se alguma palavra do texto começa com o criterio
                        // Ex.: Jose Silva coonsiderar Silva para comparação
                        final String[] words = valueTextWithoutAccents.split(" ");

                        for (String word : words) {
                            if (word.startsWith(prefixTextWithoutAccents)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results replace mObjects. A count of 0 invalidates the data instead of reporting
            // a change.
            mObjects = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
