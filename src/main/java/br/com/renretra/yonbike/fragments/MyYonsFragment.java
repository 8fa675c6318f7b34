package br.com.renretra.yonbike.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.AddYonActivity;
import br.com.renretra.yonbike.activities.CreditsActivity;
import br.com.renretra.yonbike.activities.MainActivity;
import br.com.renretra.yonbike.activities.MarkersActivity;
import br.com.renretra.yonbike.activities.YonsTrackerActivity;
import br.com.renretra.yonbike.adapters.YonsAdapter;
import br.com.renretra.yonbike.model.MyYonOptions;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.FragmentCallback;
import br.com.renretra.yonbike.util.YonUpdateCallback;
import br.com.renretra.yonbike.views.YonButton;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lista os Yons do usuário, o qual deve ter um de identificação vinculado.
 */
public class MyYonsFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {
	private ListView yonsView;
	private YonsAdapter adapter;
	private ArrayList<Yon> yonsList;
	/**
	 * Whether hidden and inactive yons are listed. It is saved with the list and handed to each
	 * new adapter.
	 */
	private boolean showHidden = false;

	/**
	 * YONS_KEY is written only when a list exists, so its presence decides whether saved state is
	 * restored.
	 */
	private static final String HIDDEN_KEY = "hidden_key";
	private static final String YONS_KEY = "yons";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Infla a view que esse fragment representa.
		View contentView = inflater.inflate(R.layout.fragment_my_yons, container, false);
		yonsView = (ListView) contentView.findViewById(R.id.list_yons);
		// Seta o listener de clique longo.
		yonsView.setOnItemLongClickListener(this);
		// Seta o listener de item clicado.
		yonsView.setOnItemClickListener(this);
		// Adiciona o rodapé a lista.
		yonsView.addFooterView(View.inflate(getActivity(), R.layout.footer_yons, null), null, false);
		// Configura o botão de exibição de identificadores de veículos
		// ocultos/inativos.
		contentView.findViewById(R.id.btn_toggle_hidden).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleShowHidden((YonButton) v);
			}
		});
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The list field survives when only the view is recreated. In that case, and after
		// restoring from the bundle, the entry for the current yon is replaced by the user's copy
		// so that changes made elsewhere show. Only a missing or empty list triggers a server
		// load.
		super.onActivityCreated(savedInstanceState);
		// Reaproveita a lista já carregada ou a salva no estado anterior;
		// caso contrário carrega do servidor.
		if (yonsList != null && !yonsList.isEmpty()) {
			updateCurrentYonOnList(yonsList);
			populateYonsView(yonsList);
		} else if (savedInstanceState != null && savedInstanceState.containsKey(YONS_KEY)) {
			// showHidden is restored only here, before populateYonsView builds the adapter, so the
			// adapter starts with the saved flag.
			showHidden = savedInstanceState.getBoolean(HIDDEN_KEY);
			yonsList = (ArrayList<Yon>) savedInstanceState.getSerializable(YONS_KEY);
			updateCurrentYonOnList(yonsList);
			populateYonsView(yonsList);
		} else {
			loadYons();
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Configura o menu de opções.
		inflater.inflate(R.menu.my_yons, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		final Intent intent;
		// Identifica a opção de menu clicada.
		switch (item.getItemId()) {
		case R.id.action_add:
			intent = new Intent(getActivity(), AddYonActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, AddYonActivity.ADD_YON_REQUEST);
			consumed = true;
			break;
		case R.id.action_yons_map:
			// Para exibir os marcadores na activity de mapa é necessário
			// possuir pelo menos um identificar cadastrado.
			if (yonsList == null || yonsList.isEmpty()) {
				toast(R.string.fragment_my_yons_error_map_list_empty);
				consumed = true;
			}
			// Caso a lista contenha pelo menos um identificador inicia a
			// activity que irá exibir o(s) marcador(es).
			else {
				YonsTrackerActivity.start(getActivity());
				consumed = true;
			}
		// action_yons_map falls through into default. consumed is already true there, so super is
		// not called for it.
		default:
			if (!consumed)
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as after a back press, leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			// Recebendo um identificador como resultado, o que acontece? O
			// identificador é adicionado à lista.
			if (requestCode == AddYonActivity.ADD_YON_REQUEST)
				onYonAdded((Yon) data.getSerializableExtra(AddYonActivity.YON_KEY));
			// A activity que configura os marcadores foi chamada via
			// startActivityForResult.
			else if (requestCode == MarkersActivity.REQUEST_CHANGE_MARKER)
				onYonMarkerUpdated((Yon) data.getSerializableExtra(MarkersActivity.YON_KEY));
		}
	}

	/**
	 * The new yon is appended and then sorted, so where it ends up depends on its status.
	 */
	private void onYonAdded(Yon yon) {
		// Adiciona o identificador recebido como resultado da activity e
		// ordena a lista, por fim notifica a alteração ao adapter.
		yonsList.add(yon);
		Yon.sortByStatus(yonsList);
		adapter.notifyDataSetChanged();
	}

	// O ícone/marcador do identificador (Yon) foi modificado.
	private void onYonMarkerUpdated(Yon yon) {
		// Retira o antigo e insere o novo no mesmo lugar.
		int index = yonsList.indexOf(yon);
		// The old entry is found through equals and the new one goes into the same position. The
		// returned yon must already be in the list, because indexOf gives -1 otherwise and
		// remove(-1) throws.
		yonsList.remove(index);
		yonsList.add(index, yon);
		// Notifica alteração.
		adapter.notifyDataSetChanged();
		// Caso seja o identificador atual, atualiza o marcador dele
		// no app.
		if (yon.id == User.getCurrent().getYon().id) {
			// Only the marker icon is copied onto the current yon, so its other fields stay as the
			// user already holds them.
			Yon currentYon = User.getCurrent().getYon();
			currentYon.markerIconFigure = yon.markerIconFigure;
			User.getCurrent().setYon(currentYon);
		}
	}

	// Recupera a(s) identificação(ões) do usuário.
	private void loadYons() {
		// Exibe um carregamento.
		showLoading();
		// Configura o callback.
		Callback<ArrayList<Yon>> callback = new FragmentCallback<ArrayList<Yon>>(this) {

			@Override
			public void onRequestFailure(RetrofitError error) {
				// Esconde o carregamento.
				hideLoading();
				// Exibe uma mensagem de erro e um botão de tentar novamente
				// a operação.
				tryAgain(error, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadYons();
					}
				});
			}

			@Override
			public void onRequestSuccess(ArrayList<Yon> response, Response rawResponse) {
				// Esconde o carregamento.
				hideLoading();
				// Ordena a lista e povoa a view.
				Yon.sortByStatus(response);
				// populateYonsView is what assigns yonsList, so the field stays null until the
				// first successful load.
				populateYonsView(response);
			}
		};
		// Solicita a lista ao servidor.
		YonBikeApplication.getClient().myYons(callback);
	}

	/**
	 * Builds a new adapter on every call, using the showHidden value at that moment.
	 */
	private void populateYonsView(ArrayList<Yon> yons) {
		// Seta a lista de identificadores.
		this.yonsList = yons;
		// Cria o adapter.
		this.adapter = new YonsAdapter(getActivity(), yons, showHidden) {

			@Override
			public void onMarkerClicked(Yon yon) {
				startMarkersActivity(yon);
			}
		};
		// Seta no listView o adapter criado.
		yonsView.setAdapter(adapter);
		// Inicialmente, caso não possua relações (yons) inativas ou
		// ocultas
		// o botão para exibir tal será gone.
		updateHideButtonVisibility();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Caso não seja nulo salva a lista e o flag que mostra
		// inativos/ocultos.
		if (yonsList != null) {
			// A copy is saved, so later edits to yonsList do not change what the bundle holds.
			outState.putSerializable(YONS_KEY, new ArrayList<Yon>(yonsList));
			outState.putSerializable(HIDDEN_KEY, showHidden);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Yon yon = yonsList.get(position);
		// Opções para o dialog, dependendo do identificador a lista muda.
		final ArrayList<MyYonOptions> options = MyYonOptions.getOptionsForYon(yon);
		// Cria uma lista de opções.
		CharSequence[] optionsNames = new CharSequence[options.size()];
		for (int i = 0; i < options.size(); i++) {
			optionsNames[i] = getString(options.get(i).nameStringId);
		}
		// Configura o dialog que será exibido.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Título
		builder.setTitle(R.string.global_options);
		// Lista de opções.
		builder.setItems(optionsNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// yon and options belong to the long-pressed item. which indexes options in the
				// same order as optionsNames.
				onYonOptionSelected(yon, options.get(which));
			}
		});
		// Cancelando closes dialog.
		builder.setNegativeButton(R.string.global_cancel, null);
		// Exibe o dialog.
		builder.show();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ao clicar em um item da lista, o usuário está selecionando o
		// identificador.
		User.getCurrent().setYon(adapter.getItem(position));
		// Exibe a tela principal, agora contendo dados de um outro veículo
		// ou relação.
		getBaseActivity().startClearTop(MainActivity.class);
	}

	// Botão usado para exibir inativos/ocultos foi cliclado.
	public void toggleShowHidden(YonButton button) {
		// Atualiza o flag e no adapter é onde a lista de fato é gerada,
		// incluindo ou não ocultos e inativos.
		showHidden = !showHidden;
		adapter.setShowHidden(showHidden);
		button.setText(showHidden ? R.string.footer_yons_hide : R.string.footer_yons_show);
	}

	// A opção selecionada foi escolhida via longClick no item da lista.
	protected void onYonOptionSelected(final Yon yon, final MyYonOptions option) {
		// Dependendo da opção selecionada uma ação diferente será
		// realizada.
		switch (option) {
		case EDIT_NAME:
			editName(yon);
			break;
		// Each enable/disable pair shares one branch. The new value is the inverse of the yon's
		// current state, not something taken from the option.
		case ENABLE_SPY_MODE:
		case DISABLE_SPY_MODE:
			setSpyMode(yon, !yon.spyMode);
			break;
		case ENABLE_ONLINE:
		case DISABLE_ONLINE:
			updateYon(yon, !yon.isOnlineModeOn());
			break;
		case SHOW:
		case HIDE:
			toggleYonVisibility(yon);
			break;
		case MARKER:
			startMarkersActivity(yon);
			break;
		case CREDITS:
			startCreditsActivity(yon);
			break;
		}
	}

	private void startCreditsActivity(Yon yon) {
		startActivity(new Intent(getActivity(), CreditsActivity.class).putExtra(CreditsActivity.YON_KEY, yon));
	}

	private void startMarkersActivity(Yon yon) {
		startActivityForResult(new Intent(getActivity(), MarkersActivity.class).putExtra(MarkersActivity.YON_KEY, yon),
				MarkersActivity.REQUEST_CHANGE_MARKER);
	}

	/**
	 * A hidden yon becomes inactive. Any other yon, including an inactive one, becomes hidden. The
	 * name is sent unchanged.
	 */
	private void toggleYonVisibility(Yon yon) {
		// Alterna a relação entre OCULTA e INATIVA.
		final String status = yon.isHidden() ? Yon.STATUS_INACTIVE : Yon.STATUS_HIDDEN;
		// Atualiza a relação no servidor.
		updateYon(yon, yon.name, status);
	}

	private void editName(final Yon yon) {
		// Infla a view que conterá a entrada de texto para edição de título
		// do identificador.
		View v = View.inflate(getActivity(), R.layout.view_edit_name, null);
		// Recupera a view e seta o título do identificador que será
		// editado.
		final EditText input = (EditText) v.findViewById(R.id.input_name);
		input.setText(yon.name);
		// Cria o dialog que contém a view com o novo título, além de
		// indicar ao usuário qual identificador será editado.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fragment_my_yons_edit_name);
		builder.setView(v);
		// Cancelando o dialog apenas será fechado.
		builder.setNegativeButton(R.string.global_cancel, null);
		// Novo título informado, agora é hora de atualizar no servidor.
		builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkEditedName(yon, input.getText().toString());
			}
		});
		builder.show();
	}

	/**
	 * Whitespace-only names such as "   " are rejected. Accepted names are sent untrimmed, so "
	 * Bike " keeps its spaces. The status is sent unchanged.
	 */
	protected void checkEditedName(Yon yon, String updatedName) {
		// Caso o nome informado seja válido atualiza o identificador no
		// servidor, caso contrário exibe um alerta.
		if (updatedName.trim().length() > 0)
			updateYon(yon, updatedName, yon.status);
		else
			toast(R.string.fragment_my_yons_empty_name);
	}

	// Atualiza o nome ou status do identificador passado.
	private void updateYon(final Yon yon, final String name, final String status) {
		// Exibe o indicador de carregamento.
		showLoading();
		// Configura o callback.
		YonUpdateCallback callback = new YonUpdateCallback(yon) {

			// Não foi possível atualizar o yon no servidor.
			@Override
			public void onUpdateError(RetrofitError error) {
				// Esconde indicador de carregamento.
				hideLoading();
				// Exibe um alerta para informar o usuário do erro ocorrido.
				tryAgain(error, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A retry repeats the request with the same name and status and shows the
						// loading indicator again.
						updateYon(yon, name, status);
					}
				});
			}

			// A relação foi atualizada, agora é definitivamente hora de
			// atualizar o usuário dentro do próprio celular.
			@Override
			public void onUpdateSuccess(Yon yon) {
				onYonUpdated(yon);
			}
		};
		// Agora que temos o callback de resultado é hora de solicitar a
		// operação ao servidor.
		YonBikeApplication.getClient().updateYon(yon.id, name, status, callback);
	}

	// Atualiza o modo online do identificador passado.
	private void updateYon(final Yon yon, final boolean onlineMode) {
		showLoading();
		// Configura o callback.
		YonUpdateCallback callback = new YonUpdateCallback(yon) {

			// Não foi possível atualizar o yon no servidor.
			@Override
			public void onUpdateError(RetrofitError error) {
				// Esconde indicador de carregamento.
				hideLoading();
				// Exibe um alerta para informar o usuário do erro ocorrido.
				tryAgain(error, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateYon(yon, onlineMode);
					}
				});
			}

			// A relação foi atualizada, agora é definitivamente hora de
			// atualizar o usuário dentro do próprio celular.
			@Override
			public void onUpdateSuccess(Yon yon) {
				onYonUpdated(yon);
			}
		};
		// Agora que temos o callback de resultado é hora de solicitar a
		// operação ao servidor.
		YonBikeApplication.getClient().updateYon(yon.id, onlineMode, callback);
	}

	// A relação foi atualizada: nome, status, modo online ou modo espião.
	protected void onYonUpdated(final Yon yon) {
		// Order matters. The updated yon replaces its entry first. The list is then re-sorted,
		// because a status change can move it. The button visibility is recomputed from the sorted
		// list before the adapter redraws.
		hideLoading();
		// Sempre atualiza a versão do yon na lista de Yons do próprio
		// usuário.
		yonsList.set(yonsList.indexOf(yon), yon);
		// Atualiza no celular somente se o yon for o atual.
		if (yon.equals(User.getCurrent().getYon()))
			User.getCurrent().setYon(yon);
		// Informando ao usuário do sucesso na atualização.
		toast(R.string.fragment_my_yons_update_success);
		// Ordena a lista por status.
		Yon.sortByStatus(yonsList);
		// Atualiza a visibilidade do botão que exibe identificadores
		// ocultos/inativos.
		updateHideButtonVisibility();
		// Informa o adapter para atualizar a listView.
		adapter.notifyDataSetChanged();
	}

	// Se um (ou mais) identificadores estiverem ocultos ou inativos o
	// botão deve estar visível.
	protected void updateHideButtonVisibility() {
		// getView() is null once the view is gone, for example when a server reply arrives after
		// the fragment left the screen. The button update is then skipped.
		Button toggleHidden = getView() == null ? null : (Button) getView().findViewById(R.id.btn_toggle_hidden);
		if (toggleHidden != null)
			toggleHidden.setVisibility(Yon.hasHidden(yonsList) ? View.VISIBLE : View.GONE);
	}

	// Atualiza o yon atual na lista.
	private void updateCurrentYonOnList(ArrayList<Yon> yons) {
		Yon currentYon = User.getCurrent().getYon();
		for (int i = 0; i < yons.size(); i++) {
			// Only the first entry with a matching id is replaced.
			if (currentYon.id == yons.get(i).id) {
				yons.set(i, currentYon);
				break;
			}
		}
	}

	// Ativa ou desativa o modo espião do identificador passado.
	protected void setSpyMode(final Yon yon, final boolean spyModeEnabled) {
		// Exibindo um carregamento...
		showLoading();
		// Configura o callback.
		YonUpdateCallback callback = new YonUpdateCallback(yon) {

			// Não foi possível atualizar o identificador no servidor.
			@Override
			public void onUpdateError(RetrofitError error) {
				hideLoading();
				// Informa o erro ao usuário, opção para tentar novamente a
				// operação.
				tryAgain(error, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSpyMode(yon, spyModeEnabled);
					}
				});
			}

			// Identificador atualizado com sucesso.
			@Override
			public void onUpdateSuccess(Yon yon) {
				onYonUpdated(yon);
			}
		};
		// Solicita atualização ao servidor.
		YonBikeApplication.getClient().setSpyMode(yon.id, spyModeEnabled, callback);
	}
}
