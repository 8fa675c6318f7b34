package br.com.renretra.yonbike.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.DrawerItem;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Invite Friends feature fragment.
 */
public class InviteFriendsFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Obtained in onActivityCreated, once the fragment has its activity; onClick reads it without
	 * a null check.
	 */
	private SimpleFacebook simpleFacebook;
	/**
	 * Shown while the invite is reported to the API. It is not cancelable, so it stays up until
	 * the success or failure callback dismisses it.
	 */
	private ProgressDialog notifyProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Infla a view desse fragment.
		View view = inflater.inflate(R.layout.fragment_invite_friends, null);
		// Configura o botão de convidar amigos.
		view.findViewById(R.id.button_invite_friends).setOnClickListener(this);
		// Inicializa a progress dialog.
		notifyProgress = new ProgressDialog(getActivity());
		notifyProgress.setMessage(getString(R.string.global_wait));
		notifyProgress.setCancelable(false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Recupera instância do Facebook.
		simpleFacebook = SimpleFacebook.getInstance(getActivity());
	}

	@Override
	public void onClick(View v) {
		// Caso esteja logado o usuário pode convidar os amigos.
		if (simpleFacebook.isLogin()) {
			// A logged-in session goes straight to the invite. Otherwise login runs first, and
			// onLogin starts this same invite.
			requestInviteFriendsFromFacebook();
		}
		// Caso contrário, o usuário deve realizar o login para depois
		// convidar os amigos.
		else {
			requestFacebookLogin();
		}
	}

	// Solicita o login ao usuário.
	private void requestFacebookLogin() {
		simpleFacebook.login(new OnLoginListener() {

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
				toast(R.string.error_facebook_onNotAcceptingPermissions);
			}

			@Override
			public void onThinking() {
				// Método não implementado.
			}

			@Override
			public void onLogin() {
				// Login bem sucedido, convida amigos.
				requestInviteFriendsFromFacebook();
			}

			@Override
			public void onFail(String reason) {
				toast(getString(R.string.error_facebook_onFail, reason));
			}

			@Override
			public void onException(Throwable throwable) {
				toast(getString(R.string.error_facebook_onException, throwable.getMessage()));
			}
		});
	}

	// Convida os amigos do Facebook.
	private void requestInviteFriendsFromFacebook() {
		// Recupera a mensagem que será exibida no convite.
		String message = getString(R.string.fragment_invite_friends_message);
		// Convida pelo facebook.
		simpleFacebook.invite(message, new OnInviteListener() {

			@Override
			public void onException(Throwable throwable) {
				toast(getString(R.string.error_facebook_onException, throwable.getMessage()));
			}

			@Override
			public void onFail(String reason) {
				toast(getString(R.string.error_facebook_onFail, reason));
			}

			// The API is notified only when the invite dialog completes. Cancel, failure and
			// exception just show a toast and send no request.
			@Override
			public void onComplete(List<String> invitedFriends, String requestId) {
				// Ao completar o convite, notifica a api.
				notifyApiThatUserInviteSomeone();
			}

			@Override
			public void onCancel() {
				toast(R.string.error_facebook_onCancel);
			}
		}, null);
	}

	// Notifica a api de que o usuário enviou um convite.
	private void notifyApiThatUserInviteSomeone() {
		// Exibe uma progress dialog.
		notifyProgress.show();
		// Configura o callback.
		Callback<Yon> callback = new Callback<Yon>() {

			@Override
			public void success(Yon yon, Response response) {
				notifyProgress.dismiss();
				onNotifyApiSuccess(yon);
			}

			@Override
			public void failure(RetrofitError error) {
				notifyProgress.dismiss();
				// Retrying calls the whole method again, so the progress dialog is shown anew
				// before each attempt.
				tryAgain(error, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyApiThatUserInviteSomeone();
					}
				});
			}
		};
		// Solicita (request) confirmação ao servidor.
		YonBikeApplication.getClient().notifyThatUserInviteSomeone(User.getCurrent().getYon().id, callback);
	}

	/**
	 * Picks the message by comparing the returned expiration date with the stored one, then stores
	 * the returned yon.
	 */
	private void onNotifyApiSuccess(Yon yonResponse) {
		// Como a chamada foi bem sucedida atualiza o yon no app.
		Yon currentYon = User.getCurrent().getYon();
		// The current expiration date must be read before setYon replaces it. A later date from
		// the server gives the success message with the yon's name. An equal or earlier date means
		// nothing was extended, and the already-invited message is shown.
		String message = null;
		// Seta mensagem para o usuário dependendo da resposta do
		// servidor.
		if (yonResponse.expireDate.after(currentYon.expireDate)) {
			message = getString(R.string.fragment_invite_friends_success_message, yonResponse.name);
		} else {
			message = getString(R.string.fragment_invite_friends_already_invited_message);
		}
		// Agora atualiza o Yon do usuário atual.
		User.getCurrent().setYon(yonResponse);
		// Exibe um alerta com a mensagem configurada.
		dialog(DrawerItem.INVITE_FRIENDS.textRes(), message, null, R.string.global_ok);
	}
}
