/*
 * Binds a list of channels to RecyclerView rows, each showing the channel name and a logo fetched
 * over the network. The logo address is built from the channel name turned into an ASCII slug
 * under the domain string resource, and Glide loads it with a loading placeholder and a fallback
 * icon. Clicks go to the required click listener and focus gains go to the optional focus
 * listener. Rows are made focusable only when the adapter is built for tablets or TVs.
 */
package com.mideria.stonetv;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.Normalizer;
import java.util.List;

public class CanalAdapter extends RecyclerView.Adapter<CanalAdapter.CanalViewHolder> {
    private final List<Canal> canais;
    private final OnCanalClickListener clickListener;
    private final OnItemFocusListener focusListener;
    /**
     * Passed to every view holder it creates to decide whether rows can take focus.
     */
    private final boolean isTabletOrTv;

    public interface OnCanalClickListener {
        void onCanalSelecionado(Canal canal);
    }

    public interface OnItemFocusListener {
        void onItemFocused();
    }

    /**
     * Leaves the focus listener null, so rows built through this constructor never report focus
     * gains.
     */
    public CanalAdapter(List<Canal> canais, OnCanalClickListener clickListener, boolean isTabletOrTv) {
        this(canais, clickListener, null, isTabletOrTv);
    }

    public CanalAdapter(List<Canal> canais, OnCanalClickListener clickListener, OnItemFocusListener focusListener, boolean isTabletOrTv) {
        this.canais = canais;
        this.clickListener = clickListener;
        this.focusListener = focusListener;
        this.isTabletOrTv = isTabletOrTv;
        Log.d("CanalAdapter", "Inicializado, isTabletOrTv: " + isTabletOrTv);
    }

    @Override
    public CanalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_canal, parent, false);
        return new CanalViewHolder(view, isTabletOrTv);
    }

    @Override
    public void onBindViewHolder(CanalViewHolder holder, int position) {
        Canal canal = canais.get(position);
        holder.txtNome.setText(canal.getNome());

        // Slug example: "Canal Ação 2" becomes "canal-ação-2" here. NFD then splits ç and ã into
        // base letters plus combining marks, the ASCII filter drops the marks, and the last filter
        // keeps only lowercase letters, digits and hyphens, giving "canal-acao-2". Only spaces
        // become hyphens, and other punctuation is removed, so "A&B" gives "ab".
        String nomeFormatado = canal.getNome().toLowerCase()
                .replace(" ", "-");

        nomeFormatado = Normalizer.normalize(nomeFormatado, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll("[^a-z0-9\\-]", "");

        String urlLogo = String.format("%s/canais_logos/%s.png",
                holder.itemView.getContext().getString(R.string.domain),
                nomeFormatado);

        Log.d("CanalAdapter", "Carregando logo para canal: " + canal.getNome() + ", nome formatado: " + nomeFormatado);
        Glide.with(holder.itemView.getContext())
                .load(urlLogo)
                .placeholder(R.drawable.logo_loading)
                .error(R.drawable.icone)
                .into(holder.imgLogo);

        // Listeners are replaced on every bind, so a recycled row reports the channel it now
        // shows; position is the value captured at this bind.
        holder.itemView.setOnClickListener(v -> {
            Log.d("CanalAdapter", "Item clicado: posição=" + position + ", canal=" + canal.getNome());
            clickListener.onCanalSelecionado(canal);
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && focusListener != null) {
                Log.d("CanalAdapter", "Item ganhou foco: posição=" + position + ", canal=" + canal.getNome());
                focusListener.onItemFocused();
            }
        });
    }

    @Override
    public int getItemCount() {
        return canais.size();
    }

    public static class CanalViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo;
        TextView txtNome;

        public CanalViewHolder(View itemView, boolean isTabletOrTv) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            txtNome = itemView.findViewById(R.id.txtNome);
            // Rows on tablets and TVs must be focusable to be reached with directional navigation.
            // With focusableInTouchMode also true, a row can keep focus while the screen is
            // touched.
            if (isTabletOrTv) {
                itemView.setFocusable(true);
                itemView.setFocusableInTouchMode(true);
                Log.d("CanalAdapter", "Item configurado como focável para TV/Tablet");
            } else {
                itemView.setFocusable(false); // Evitar foco em dispositivos móveis
                itemView.setFocusableInTouchMode(false);
                Log.d("CanalAdapter", "Item configurado como não focável para dispositivos móveis");
            }
        }
    }
}
