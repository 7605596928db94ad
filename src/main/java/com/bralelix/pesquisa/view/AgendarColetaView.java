/*
 * A dialog that collects a date, a 15-minute time slot, an identifier and, when statuses are
 * supplied, a status, then validates them and passes an Agendamento to the host activity.
 * newInstance stores the arguments bundle, and onCreateView reads the Entrevista and status map
 * from it and builds both spinners. The date picker, the spinners and the button handler share the
 * selection fields: dataSelecionada, horarioSelecionado, statusSelecionado and
 * statusSelecionadoInt. The listener is taken from the activity in onAttach and is called only
 * after every check passes, followed by dismiss.
 */
package com.bralelix.pesquisa.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Uteis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class AgendarColetaView extends DialogFragment {

    /**
     * Stays null until the date picker reports a choice, and the button handler refuses to
     * schedule while it is null.
     */
    private Date dataSelecionada;
    /**
     * Matches the first entry of the generated slot list, so if the spinner is never touched the
     * first slot is used.
     */
    private String horarioSelecionado = "07:30";
    /**
     * Empty until the user picks a status by touch, and read only by AdapterSpinnerStatus to
     * decide which row to bold.
     */
    private String statusSelecionado = "";
    /**
     * Only values() is iterated, in the map's insertion order, and that order becomes the spinner
     * order; the keys are not read here.
     */
    private LinkedHashMap<Integer, Pesquisa.StatusAgendamento> statusAgendamento = new LinkedHashMap<>();
    private TextView txtEscolhaData;
    private DatePickerDialog datePickerDialog;
    private Button agendarButton;
    private Spinner horariosSpinner, statusSpinner;
    private EditText txtIdendificador;
    private LinearLayout linearStatusAgendamento;
    private Activity activity;
    private Entrevista entrevista;
    private Uteis uteis;
    /**
     * Set by a touch on either spinner and never reset, so selection callbacks that fire before
     * any touch, such as the one after setAdapter, are ignored.
     */
    private boolean touch;
    /**
     * Stays 0 when no statuses are supplied, otherwise it starts as the first status's seq.
     */
    private int statusSelecionadoInt = 0;

    public interface OnInputListener {
        void sendInputAgendamento(Agendamento agendamento);
    }

    /**
     * Assigned in onAttach, and left null when the activity does not implement OnInputListener.
     */
    private OnInputListener mOnInputListener;

    /**
     * The bundle is expected to hold "entrevista" and optionally "statusAgendamento", which
     * onCreateView reads with getArguments().
     */
    public static AgendarColetaView newInstance(Bundle dados) {
        AgendarColetaView agendarColetaView = new AgendarColetaView();
        agendarColetaView.setArguments(dados);
        return agendarColetaView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        activity = getActivity();
        entrevista = (Entrevista) getArguments().getSerializable("entrevista");
        statusAgendamento = (LinkedHashMap<Integer, Pesquisa.StatusAgendamento>) getArguments().getSerializable("statusAgendamento");
        uteis = new Uteis();

        View v = inflater.inflate(R.layout.fragment_agendar_coleta_view, container, false);
        // requestFeature has to run before the dialog's content is installed, which is why it is
        // done here rather than in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        txtEscolhaData = v.findViewById(R.id.txtEscolhaData);
        // datePickerDialog is built by initDatePicker below, before any click can reach this
        // listener.
        txtEscolhaData.setOnClickListener(view -> {
            datePickerDialog.show();
        });

        horariosSpinner = v.findViewById(R.id.spinnerHorarios);
        agendarButton = v.findViewById(R.id.btnAgendarColeta);
        agendarButton.setOnClickListener(agendarButtonHandler);
        txtIdendificador = v.findViewById(R.id.txtIdentificador);
        linearStatusAgendamento = v.findViewById(R.id.linearStatusAgendamento);

        initDatePicker();

        // Horarios de 07:30 a 21:00, de 15 em 15 minutos
        List<String> horariosList = new ArrayList<>();
        // Today's date only anchors the parse, and only HH:mm is kept. From 07:30 to 21:00 is 810
        // minutes, or 54 steps of 15, so the list holds 55 slots.
        try {
            String dataAtual = new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " 07:30";
            String dataAtual2 = new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " 21:00";

            Date horarioFinal = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dataAtual2);
            Calendar horario = Calendar.getInstance();
            horario.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dataAtual));

            // The comparison uses <=, so 21:00 is included as the last slot.
            while (horario.getTime().getTime() <= horarioFinal.getTime()) {
                horariosList.add(new SimpleDateFormat("HH:mm").format(horario.getTime()));
                horario.add(Calendar.MINUTE, 15);
            }
        } catch (ParseException e) {
            // Both strings are built with the same pattern they are parsed with, and any
            // ParseException is rethrown unchecked.
            throw new RuntimeException(e);
        }
        AdapterSpinner adapterHorario = new AdapterSpinner(horariosList, R.layout.support_simple_spinner_dropdown_item);
        horariosSpinner.setAdapter(adapterHorario);
        // Returning false lets the spinner still handle the touch and open its dropdown.
        horariosSpinner.setOnTouchListener((view, motionEvent) -> {
            touch = true;
            return false;
        });

        horariosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a selection that follows a touch updates horarioSelecionado, which keeps
                // the initial automatic callback from overwriting it.
                if (touch) {
                    horarioSelecionado = horariosList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With a null or empty map, no status row is added, statusSpinner stays null and the
        // status sent is 0.
        if (statusAgendamento != null && statusAgendamento.size() > 0) {

            List<String> statusAgendamentoList = new ArrayList<>();
            List<Pesquisa.StatusAgendamento> statusList = new ArrayList<>();
            // Both lists are filled at the same index, so a spinner position maps straight to the
            // matching StatusAgendamento.
            for (Pesquisa.StatusAgendamento status : statusAgendamento.values()) {
                statusAgendamentoList.add(status.getNome());
                statusList.add(status);
            }

            if (statusList.size() > 0) {
                // Matches the spinner's initial position 0, so an untouched status spinner still
                // sends the first status.
                statusSelecionadoInt = statusList.get(0).getSeq();
            }

            AdapterSpinnerStatus adapterStatus = new AdapterSpinnerStatus(statusAgendamentoList, R.layout.support_simple_spinner_dropdown_item);
            // The spinner is created in code, and the ContextThemeWrapper lets it take the
            // day/night spinner style.
            statusSpinner = new AppCompatSpinner(new ContextThemeWrapper(activity, R.style.TemaDiaNoite_Spinner));
            statusSpinner.setAdapter(adapterStatus);
            statusSpinner.setPopupBackgroundResource(R.color.corFundoSpinner);
            statusSpinner.setOnTouchListener((view, motionEvent) -> {
                touch = true;
                return false;
            });

            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (touch) {
                        Pesquisa.StatusAgendamento statusEscolhido = statusList.get(position);
                        statusSelecionado = statusEscolhido.getNome();
                        statusSelecionadoInt = statusEscolhido.getSeq();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            params.setMargins(45, 0, 5, 0);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView txtStatusTitulo = new TextView(activity);
            txtStatusTitulo.setText("Status:");
            txtStatusTitulo.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
            txtStatusTitulo.setTypeface(null, Typeface.BOLD);

            linearStatusAgendamento.addView(txtStatusTitulo, params);
            linearStatusAgendamento.addView(statusSpinner, params1);
        }
        return v;
    }

    /**
     * Picked months arrive 0-based and are shifted to 1-based, and month and day are zero-padded.
     * For example, month index 2 and day 5 become "05/03/" followed by the year, and that text is
     * both shown and parsed into a midnight Date.
     */
    private void initDatePicker() {
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, day) -> {
            month = month + 1;
            String mes = month + "";
            if (mes.length() == 1) {
                mes = "0" + month;
            }
            String dia = day + "";
            if (dia.length() == 1) {
                dia = "0" + day;
            }

            try {
                dataSelecionada = new SimpleDateFormat("dd/MM/yyyy").parse(dia + "/" + mes + "/" + year);
                txtEscolhaData.setText(dia + "/" + mes + "/" + year);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        };

        Calendar calendar = Calendar.getInstance();
        int ano = calendar.get(Calendar.YEAR);
        int mes = calendar.get(Calendar.MONTH);
        int dia = calendar.get(Calendar.DAY_OF_MONTH);

        // From API 24 the picker is built without a date and then given the listener and today's
        // date, while older versions use the holo dark constructor that takes them directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
            datePickerDialog = new DatePickerDialog(this.getActivity());
            datePickerDialog.setOnDateSetListener(dateSetListener);
            datePickerDialog.updateDate(ano, mes, dia);
        }
        else {
            datePickerDialog = new DatePickerDialog(this.getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, dateSetListener, ano, mes, dia);
        }
        // Days before today cannot be picked, but earlier times on today's date are only caught by
        // the button handler.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
    }

    @Override
    public void onStart() {
        // The window width is widened to match the parent so the dialog is not shrunk to its
        // content.
        final Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onStart();
    }

    /**
     * Each failed check throws an Exception whose message is shown as a toast, so the dialog stays
     * open until every check passes.
     */
    private View.OnClickListener agendarButtonHandler = v -> {
        try {
            String identificadorString = txtIdendificador.getText().toString().trim();

            if (dataSelecionada == null) {
                throw new Exception("Escolha a Data");
            }

            if (identificadorString.equals("")) {
                throw new Exception("Preencha o Identificador");
            }

            // Identifiers of more than 90 characters after trimming are rejected.
            if (identificadorString.length() > 90) {
                throw new Exception("Campo identificador é muito grande");
            }

            // The chosen day is formatted back and joined with the slot, giving a string like
            // "05/03/yyyy 14:15", which is parsed into the full date and time.
            String data = new SimpleDateFormat("dd/MM/yyyy").format(dataSelecionada);
            Date dataCompleta = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(data + " " + horarioSelecionado);
            Date agora = new Date();
            // For example, today at 07:30 is rejected when the current time is 10:00.
            if (dataCompleta.getTime() < agora.getTime()) {
                throw new Exception("A Data/Hora do agendamento é anterior a Data/Hora atual");
            }

            Agendamento agendamento = new Agendamento();
            agendamento.setDataAgendamento(dataCompleta);
            agendamento.setIdentificador(identificadorString);
            // The start time comes from the Entrevista, and the end time is the moment of
            // confirmation.
            agendamento.setDataInicio(entrevista.getDataInicioAgendamento());
            agendamento.setDataFim(new Date());
            agendamento.setStatus(statusSelecionadoInt);

            // dismiss runs only if the listener returns normally; an exception from the listener
            // goes to the toast instead.
            mOnInputListener.sendInputAgendamento(agendamento);
            dismiss();
        } catch (Exception e) {
            uteis.mostraToast(activity, e.getMessage());
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            // A ClassCastException is only logged, so the fragment can still show without a
            // listener.
            mOnInputListener = (OnInputListener) getActivity();
        }catch (ClassCastException e){
            Log.e("FragmentAgenda", "onAttach: ClassCastException: " + e.getMessage() );
        }
    }

    /**
     * Supplies rows for both the closed spinner and its dropdown. A fresh row is inflated on every
     * call and convertView is not reused.
     */
    public class AdapterSpinner extends ArrayAdapter<String> {
        private List<String> horariosList;

        public AdapterSpinner(List<String> horariosList, int resource) {
            super(activity, resource, horariosList);
            this.horariosList = horariosList;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            @SuppressLint({"ViewHolder", "InflateParams"})
            View layout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_spinner_horarios, parent, false);
            TextView txtHorario = layout.findViewById(R.id.txtHorariosSpinner);
            String horario = horariosList.get(position);
            txtHorario.setText(horario);

            // Bolds the row equal to horarioSelecionado, which is 07:30 until the user touches the
            // spinner.
            if (horario.equals(horarioSelecionado)) {
                txtHorario.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return layout;
        }
    }

    /**
     * Works the same way as AdapterSpinner, but for status names and a different row layout.
     */
    public class AdapterSpinnerStatus extends ArrayAdapter<String> {
        private List<String> statusList;

        public AdapterSpinnerStatus(List<String> statusList, int resource) {
            super(activity, resource, statusList);
            this.statusList = statusList;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            @SuppressLint({"ViewHolder", "InflateParams"})
            View layout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_spinner_status_agendamento, parent, false);
            TextView txtStatus = layout.findViewById(R.id.txtStatusNome);
            String nomeStatus = statusList.get(position);
            txtStatus.setText(nomeStatus);

            // statusSelecionado is empty until a touched selection, so no status row is bold at
            // first, even though the first status is the one that would be sent.
            if (nomeStatus.equals(statusSelecionado)) {
                txtStatus.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return layout;
        }
    }
}
